/*
 * Holds a vendor's id, name and bands, and maps section numbers 0 to 6 to the JSON names that
 * bands carry. Section lookups turn the number into its name with getJsonName, then filter the
 * bands by BandDto.getSectionName.
 */
package com.lorlemex.data.dto;

import com.lorlemex.data.mm.AbstractDto;

import java.util.ArrayList;
import java.util.List;

public class VendorDto extends AbstractDto {
    private List<BandDto> bands;
    private long vendorId;
    private String vendorName;
    /**
     * Index i holds the name for the SECTION_ constant of value i. For example, SECTION_AGE, which
     * is 2, maps to "ageOfCreditHistory".
     */
    private static final String[] sectionJsonNames =
        {"creditUsage", "paymentHistory", "ageOfCreditHistory","totalAccounts",
            "creditInquiries", "derogatoryRemarks", "score"};
    private static final int numSections = sectionJsonNames.length;
    public static final int SECTION_USAGE = 0;
    public static final int SECTION_PAYMENTS = 1;
    public static final int SECTION_AGE = 2;
    public static final int SECTION_ACCOUNTS = 3;
    public static final int SECTION_INQUIRIES = 4;
    public static final int SECTION_DEROGATORY = 5;
    public static final int SECTION_SCORE = 6;

    public static VendorDto createDto() {
        return new VendorDto();
    }

    @Override
    public long getId() {
        return vendorId;
    }

    @Override
    public void setId(long vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(final String vendorName) {
        this.vendorName = vendorName;
    }

    public static int getNumSections() {
        return numSections;
    }

    /**
     * Indexes the array directly, so sectionId must be 0 to 6; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getJsonName(final int sectionId) {
        return sectionJsonNames[sectionId];
    }

    public List<BandDto> getBands() {
        return bands;
    }

    public void setBands(List<BandDto> bands) {
        this.bands = bands;
    }

    /**
     * Builds a new list, in band order, of the bands whose section name equals the section's JSON
     * name. The list is empty if none match.
     */
    public List<BandDto> getBandsForSection(final int section) {
        String sectionName = getJsonName(section);
        List<BandDto> sectionBands = new ArrayList<BandDto>();
        for (BandDto band : bands) {
            if (band.getSectionName().equals(sectionName)) {
                sectionBands.add(band);
            }
        }

        return sectionBands;
    }

    /**
     * Checks every band rather than stopping at the first hit, so if two bands share bandId the
     * later one wins. Null means no band matched.
     */
    public BandDto getBandForSection(final int section, final int bandId) {
        BandDto retBand = null;
        for (BandDto band : getBandsForSection(section)) {
            if (bandId == band.getId()) {
                retBand = band;
            }
        }

        return retBand;
    }
}
