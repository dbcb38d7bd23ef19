/*
 * Holds the figures from the six analysis sections of one credit report, with the band ID and
 * report ID in the base class and three numeric fields in each nested subclass. Values come in
 * three ways: fillFromJson reads a section object, setProperty takes one name/value pair, and
 * copyFrom takes them from another instance of the same subclass. Each of these returns true only
 * when at least one field actually changed value. bindAndExecute writes the object out as one
 * insert per field, with the field's key name and value as the last two parameters. createDto
 * turns a section index into the matching subclass, and that index follows the order of
 * sectionJsonNames.
 */
package com.lorlemex.data.mm.dto;

import android.util.Log;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.mm.AbstractDto;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subclasses of this class - Usage, Payments, etc. - each represent one of the six
 * analysis sections in the credit report. The base class contains items that the sections have
 * in common.
 */
public abstract class CreditSectionDto extends AbstractDto {

    /**
     * This one key is read from the section JSON, matched in setProperty and written as a row name
     * by bindAndExecute, so the three must stay in step.
     */
    private static final String KEY_BAND_REF = "bandReference";

    /**
     * Exposed through getId and setId, so every section object made for one report by createDto
     * carries that report's ID rather than an ID of its own.
     */
    private long reportId;
    /**
     * Has no setter; only createDto assigns it, so an instance built directly with new keeps 0,
     * which equals SECTION_USAGE.
     */
    private int sectionId;
    /**
     * Holds only the number parsed from the end of the band reference, not the reference text
     * itself.
     */
    private int bandId;

    // These strings are the JSON section keys.
    private static final String[] sectionJsonNames = {
            "creditUsage",
            "paymentHistory",
            "ageOfCreditHistory",
            "totalAccounts",
            "creditInquiries",
            "derogatoryRemarks"
    };
    /**
     * getNumSections returns this count of six, so callers looping over section indexes go from 0
     * through 5 and stay inside sectionJsonNames.
     */
    private static final int numSections = sectionJsonNames.length;

    // These ints correspond to the indexes into sectionJsonNames.
    public static final int SECTION_USAGE = 0;
    public static final int SECTION_PAYMENTS = 1;
    public static final int SECTION_AGE = 2;
    public static final int SECTION_ACCOUNTS = 3;
    public static final int SECTION_INQUIRIES = 4;
    public static final int SECTION_DEROGATORY = 5;


    public CreditSectionDto() {
    }

    /**
     * Returns the report ID, not a section ID; sectionId has its own getter.
     */
    @Override
    public long getId() {
        return reportId;
    }

    @Override
    public void setId(long t) {
        reportId = t;
    }

    public int getSectionId() {
        return sectionId;
    }

    public int getBandId() {
        return bandId;
    }

    /**
     * Returns true only when the inherited equals helper reports that the new value differs from
     * the current one, which lets callers skip work when nothing changed.
     */
    private boolean setBandId(int t) {
        boolean ret = false;
        if (!equals(bandId, t)) {
            bandId = t;
            ret = true;
        }
        return ret;
    }

    // The band reference ends with the band ID after the last slash. We just need that last part.
    private boolean setBandId(String bandRef) {
        boolean ret = false;
        String str = bandRef;
        // For a reference like "bands/a/7", split gives ["bands","a","7"] and the last element, 7,
        // becomes the band ID. Text without a slash is parsed whole. Java's split drops trailing
        // empty strings, so "a/7/" still yields 7. An empty or non-numeric last part makes
        // parseInt throw NumberFormatException.
        String[] parts = str.split("/");
        int len = parts.length;
        int bandId = Integer.parseInt(parts[len - 1]);
        ret = setBandId(bandId);
        return ret;
    }

    /**
     * getString throws JSONException when the band reference key is missing, so every subclass's
     * fillFromJson fails before reading its own fields. Returns true only if the band ID changed.
     */
    public boolean fillFromJson(JSONObject jsection) throws JSONException {
        boolean ret = false;
        String t = jsection.getString(KEY_BAND_REF);
        if (setBandId(t)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Inserts the band row with the report ID at position 0, section ID at 1, key name at 2 and
     * value at 3. Subclasses call this first and then rebind only positions 2 and 3, so their rows
     * carry the IDs bound here.
     */
    public void bindAndExecute(MintDB.Statement stmt) {
        stmt.bindLong(0, reportId);
        stmt.bindLong(1, sectionId);
        stmt.bindString(2, KEY_BAND_REF);
        stmt.bindEncodedLong(3, bandId);
        stmt.executeInsert();
    }

    /**
     * Copies only the band ID. Report ID and section ID stay those of this instance, so an object
     * made by createDto keeps its identity when updated from a freshly parsed one.
     */
    public boolean copyFrom(CreditSectionDto dto) {
        boolean ret = setBandId(dto.getBandId());
        return ret;
    }

    /**
     * Unlike the JSON path, the value here must already be the bare band number, because it goes
     * straight to parseInt with no slash splitting. Any other property name returns false without
     * changing anything.
     */
    public boolean setProperty(String prop, String value) {
        boolean ret = false;
        if (KEY_BAND_REF.equals(prop)) {
            ret = setBandId(Integer.parseInt(value));
        }
        return ret;
    }

    public static int getNumSections() {
        return numSections;
    }

    /**
     * Valid for 0 through getNumSections() - 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getSectionJsonName(int i) {
        return sectionJsonNames[i];
    }

    /**
     * Maps a section index to its subclass. For example, createDto(42, SECTION_AGE) returns an Age
     * whose getId() is 42 and getSectionId() is 2.
     */
    public static CreditSectionDto createDto(long reportId, int sectionId) {
        CreditSectionDto dto = null;

        switch (sectionId) {
            case SECTION_USAGE:
                dto = new Usage();
                break;

            case SECTION_PAYMENTS:
                dto = new Payments();
                break;

            case SECTION_AGE:
                dto = new Age();
                break;

            case SECTION_ACCOUNTS:
                dto = new Accounts();
                break;

            case SECTION_INQUIRIES:
                dto = new Inquiries();
                break;

            case SECTION_DEROGATORY:
                dto = new Derogatory();
                break;

            // Throws before any object is created, so an unknown ID never yields a partly set DTO.
            default:
                throw new IllegalArgumentException("Unknown credit section ID " + sectionId);
        }

        dto.setId(reportId);
        // Assigned directly because sectionId is private and has no setter; the nested class can
        // reach it from this outer-class method.
        dto.sectionId = sectionId;

        return dto;
    }

    /**
     * Credit-usage figures, all held as int, so JSON values are read with getInt and text values
     * with Integer.parseInt.
     */
    public static class Usage extends CreditSectionDto {

        private static final String KEY_PERCENTAGE = "creditUtilizationPercentage";
        private static final String KEY_AMOUNT = "creditUtilizationAmount";
        private static final String KEY_LIMIT = "creditLimit";


        private int percentage;
        private int amount;
        private int limit;

        public Usage() {
        }

        public boolean fillFromJson(JSONObject jsection) throws JSONException {
            // Each field goes through its own if, not a combined condition, so every setter runs
            // even after an earlier one has reported a change. ret ends true if any of the band,
            // percentage, amount or limit values changed.
            boolean ret = super.fillFromJson(jsection);

            int t = jsection.getInt(KEY_PERCENTAGE);
            if (setPercentage(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_AMOUNT);
            if (setAmount(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_LIMIT);
            if (setLimit(t)) {
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean setProperty(String prop, String value) {
            boolean ret = false;
            if (KEY_PERCENTAGE.equals(prop)) {
                ret = setPercentage(Integer.parseInt(value));
            } else if (KEY_AMOUNT.equals(prop)) {
                ret = setAmount(Integer.parseInt(value));
            } else if (KEY_LIMIT.equals(prop)) {
                ret = setLimit(Integer.parseInt(value));
            } else {
                ret = super.setProperty(prop, value);
            }
            return ret;
        }

        public boolean copyFrom(CreditSectionDto dto) {
            boolean ret = super.copyFrom(dto);
            // The cast throws ClassCastException unless dto is also a Usage, so callers must pair
            // objects made for the same section. The base copy of the band ID has already run by
            // the time the cast is reached.
            Usage other = (Usage) dto;
            if (setPercentage(other.getPercentage())) {
                ret = true;
            }
            if (setAmount(other.getAmount())) {
                ret = true;
            }
            if (setLimit(other.getLimit())) {
                ret = true;
            }
            return ret;
        }

        public void bindAndExecute(MintDB.Statement stmt) {
            // Writes four rows in all: the band row from the super call, then percentage, amount
            // and limit, each with the same report and section IDs.
            super.bindAndExecute(stmt);
            stmt.bindString(2, KEY_PERCENTAGE);
            stmt.bindEncodedLong(3, percentage);
            stmt.executeInsert();
            stmt.bindString(2, KEY_AMOUNT);
            stmt.bindEncodedLong(3, amount);
            stmt.executeInsert();
            stmt.bindString(2, KEY_LIMIT);
            stmt.bindEncodedLong(3, limit);
            stmt.executeInsert();
        }

        public int getPercentage() {
            return percentage;
        }

        private boolean setPercentage(int t) {
            // Same change-tracking setter pattern as setBandId. Assigning an equal value leaves
            // the field alone and returns false. Because fields start at 0, a first value of 0
            // also reports no change.
            boolean ret = false;
            if (percentage != t) {
                percentage = t;
                ret = true;
            }
            return ret;
        }

        public int getAmount() {
            return amount;
        }

        private boolean setAmount(int t) {
            boolean ret = false;
            if (amount != t) {
                amount = t;
                ret = true;
            }
            return ret;
        }

        public int getLimit() {
            return limit;
        }

        private boolean setLimit(int t) {
            boolean ret = false;
            if (limit != t) {
                limit = t;
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Payment-history figures. fillFromJson, setProperty, copyFrom and bindAndExecute follow the
     * same order and rules as in Usage.
     */
    public static class Payments extends CreditSectionDto {

        private static final String KEY_ON_TIME_PERCT = "onTimePaymentsPercentage";
        private static final String KEY_TOTAL = "totalPayments";
        private static final String KEY_LATE = "latePayments";

        private int onTimePerct;
        private int total;
        private int late;

        public Payments() {
        }

        public boolean fillFromJson(JSONObject jsection) throws JSONException {
            // Missing keys make getInt throw JSONException after earlier fields have already been
            // updated, so a partial update can stay behind when the exception propagates.
            boolean ret = super.fillFromJson(jsection);

            int t = jsection.getInt(KEY_ON_TIME_PERCT);
            if (setOnTimePerct(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_TOTAL);
            if (setTotal(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_LATE);
            if (setLate(t)) {
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean setProperty(String prop, String value) {
            boolean ret = false;
            if (KEY_ON_TIME_PERCT.equals(prop)) {
                ret = setOnTimePerct(Integer.parseInt(value));
            } else if (KEY_TOTAL.equals(prop)) {
                ret = setTotal(Integer.parseInt(value));
            } else if (KEY_LATE.equals(prop)) {
                ret = setLate(Integer.parseInt(value));
            } else {
                ret = super.setProperty(prop, value);
            }
            return ret;
        }

        public boolean copyFrom(CreditSectionDto dto) {
            boolean ret = super.copyFrom(dto);
            // Throws ClassCastException for any dto that is not a Payments.
            Payments other = (Payments) dto;
            if (setOnTimePerct(other.getOnTimePerct())) {
                ret = true;
            }
            if (setTotal(other.getTotal())) {
                ret = true;
            }
            if (setLate(other.getLate())) {
                ret = true;
            }
            return ret;
        }

        public void bindAndExecute(MintDB.Statement stmt) {
            // The super call has to stay first: it binds the report and section IDs that the three
            // rows below reuse.
            super.bindAndExecute(stmt);
            stmt.bindString(2, KEY_ON_TIME_PERCT);
            stmt.bindEncodedLong(3, onTimePerct);
            stmt.executeInsert();
            stmt.bindString(2, KEY_TOTAL);
            stmt.bindEncodedLong(3, total);
            stmt.executeInsert();
            stmt.bindString(2, KEY_LATE);
            stmt.bindEncodedLong(3, late);
            stmt.executeInsert();
        }

        public int getOnTimePerct() {
            return onTimePerct;
        }

        private boolean setOnTimePerct(int t) {
            boolean ret = false;
            if (onTimePerct != t) {
                onTimePerct = t;
                ret = true;
            }
            return ret;
        }

        public int getTotal() {
            return total;
        }

        private boolean setTotal(int t) {
            boolean ret = false;
            if (total != t) {
                total = t;
                ret = true;
            }
            return ret;
        }

        public int getLate() {
            return late;
        }

        private boolean setLate(int t) {
            boolean ret = false;
            if (late != t) {
                late = t;
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Age-of-credit figures: average is an int, while newest and oldest are millisecond
     * timestamps.
     */
    public static class Age extends CreditSectionDto {

        private static final String KEY_AVERAGE = "averageAgeOfCredit";
        private static final String KEY_NEWEST = "newestCreditLine";
        private static final String KEY_OLDEST = "oldestCreditLine";

        private int average;
        private long newest;
        private long oldest;

        public Age() {
        }

        public boolean fillFromJson(JSONObject jsection) throws JSONException {
            boolean ret = super.fillFromJson(jsection);

            int t = jsection.getInt(KEY_AVERAGE);
            if (setAverage(t)) {
                ret = true;
            }

            // This date from the JSON is a string, needs to be parsed.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Each call builds its own SimpleDateFormat, so no formatter instance is shared
            // between calls. Dates are parsed in the device's default time zone at midnight, and
            // getTime gives milliseconds since the epoch.
            try {
                Date date = df.parse(jsection.getString(KEY_NEWEST));
                if (setNewest(date.getTime())) {
                    ret = true;
                }
                // If the newest date parses but this one does not, newest keeps its new value,
                // oldest keeps its old one, and ret still reports the earlier changes.
                date = df.parse(jsection.getString(KEY_OLDEST));
                if (setOldest(date.getTime())) {
                    ret = true;
                }
            } catch (ParseException pe) {
                // A parse failure is only logged, so the method returns normally with whatever was
                // set before the failing date. A missing date key still throws JSONException,
                // since that exception is not caught here.
                Log.w("com.lorlemex.data", "Date parse exception in age of credit CreditSectionDto");
            }
            return ret;
        }

        @Override
        public boolean setProperty(String prop, String value) {
            boolean ret = false;
            if (KEY_AVERAGE.equals(prop)) {
                ret = setAverage(Integer.parseInt(value));
            } else if (KEY_NEWEST.equals(prop)) {
                ret = setNewest(Long.parseLong(value));
            } else if (KEY_OLDEST.equals(prop)) {
                ret = setOldest(Long.parseLong(value));
            } else {
                ret = super.setProperty(prop, value);
            }
            return ret;
        }

        public boolean copyFrom(CreditSectionDto dto) {
            boolean ret = super.copyFrom(dto);
            // Throws ClassCastException for any dto that is not an Age.
            Age other = (Age) dto;
            if (setAverage(other.getAverage())) {
                ret = true;
            }
            if (setNewest(other.getNewest())) {
                ret = true;
            }
            if (setOldest(other.getOldest())) {
                ret = true;
            }
            return ret;
        }

        public void bindAndExecute(MintDB.Statement stmt) {
            // The date rows store the millisecond values, so a later setProperty call for these
            // keys must be given numbers, not date text.
            super.bindAndExecute(stmt);
            stmt.bindString(2, KEY_AVERAGE);
            stmt.bindEncodedLong(3, average);
            stmt.executeInsert();
            stmt.bindString(2, KEY_NEWEST);
            stmt.bindEncodedLong(3, newest);
            stmt.executeInsert();
            stmt.bindString(2, KEY_OLDEST);
            stmt.bindEncodedLong(3, oldest);
            stmt.executeInsert();
        }

        public int getAverage() {
            return average;
        }

        private boolean setAverage(int t) {
            boolean ret = false;
            if (average != t) {
                average = t;
                ret = true;
            }
            return ret;
        }

        public long getNewest() {
            return newest;
        }

        private boolean setNewest(long t) {
            boolean ret = false;
            if (newest != t) {
                newest = t;
                ret = true;
            }
            return ret;
        }

        public long getOldest() {
            return oldest;
        }

        private boolean setOldest(long t) {
            boolean ret = false;
            if (oldest != t) {
                oldest = t;
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Account-count figures. open, closed and total are read and stored independently; nothing
     * checks that total equals open plus closed.
     */
    public static class Accounts extends CreditSectionDto {

        private static final String KEY_OPEN = "openAccounts";
        private static final String KEY_CLOSED = "closedAccounts";
        /**
         * Same text as one of the report's section names, but here it names a field read from
         * within jsection.
         */
        private static final String KEY_TOTAL = "totalAccounts";

        private int open;
        private int closed;
        private int total;

        public Accounts() {
        }

        public boolean fillFromJson(JSONObject jsection) throws JSONException {
            boolean ret = super.fillFromJson(jsection);

            int t = jsection.getInt(KEY_OPEN);
            if (setOpen(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_CLOSED);
            if (setClosed(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_TOTAL);
            if (setTotal(t)) {
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean setProperty(String prop, String value) {
            boolean ret = false;
            if (KEY_OPEN.equals(prop)) {
                ret = setOpen(Integer.parseInt(value));
            } else if (KEY_CLOSED.equals(prop)) {
                ret = setClosed(Integer.parseInt(value));
            } else if (KEY_TOTAL.equals(prop)) {
                ret = setTotal(Integer.parseInt(value));
            } else {
                ret = super.setProperty(prop, value);
            }
            return ret;
        }

        public boolean copyFrom(CreditSectionDto dto) {
            boolean ret = super.copyFrom(dto);
            // Throws ClassCastException for any dto that is not an Accounts.
            Accounts other = (Accounts) dto;
            if (setOpen(other.getOpen())) {
                ret = true;
            }
            if (setClosed(other.getClosed())) {
                ret = true;
            }
            if (setTotal(other.getTotal())) {
                ret = true;
            }
            return ret;
        }

        public void bindAndExecute(MintDB.Statement stmt) {
            // Writes four rows: band, open, closed and total, in that order.
            super.bindAndExecute(stmt);
            stmt.bindString(2, KEY_OPEN);
            stmt.bindEncodedLong(3, open);
            stmt.executeInsert();
            stmt.bindString(2, KEY_CLOSED);
            stmt.bindEncodedLong(3, closed);
            stmt.executeInsert();
            stmt.bindString(2, KEY_TOTAL);
            stmt.bindEncodedLong(3, total);
            stmt.executeInsert();
        }

        public int getOpen() {
            return open;
        }

        private boolean setOpen(int t) {
            boolean ret = false;
            if (open != t) {
                open = t;
                ret = true;
            }
            return ret;
        }

        public int getClosed() {
            return closed;
        }

        private boolean setClosed(int t) {
            boolean ret = false;
            if (closed != t) {
                closed = t;
                ret = true;
            }
            return ret;
        }

        public int getTotal() {
            return total;
        }

        private boolean setTotal(int t) {
            boolean ret = false;
            if (total != t) {
                total = t;
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Inquiry figures: a count plus newest and oldest inquiry dates held as millisecond
     * timestamps, handled like the dates in Age.
     */
    public static class Inquiries extends CreditSectionDto {

        /**
         * Same text as the inquiries section name, but read here as the count field inside
         * jsection.
         */
        private static final String KEY_INQUIRIES = "creditInquiries";
        private static final String KEY_NEWEST = "newestInquiry";
        private static final String KEY_OLDEST = "oldestInquiry";

        private int inquiries;
        private long newest;
        private long oldest;

        public Inquiries() {
        }

        public boolean fillFromJson(JSONObject jsection) throws JSONException {
            boolean ret = super.fillFromJson(jsection);

            int t = jsection.getInt(KEY_INQUIRIES);
            if (setInquiries(t)) {
                ret = true;
            }

            // This date from the JSON is a string, needs to be parsed.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Parses both dates with yyyy-MM-dd in the default time zone. A ParseException on the
            // second date leaves the first one updated.
            try {
                Date date = df.parse(jsection.getString(KEY_NEWEST));
                if (setNewest(date.getTime())) {
                    ret = true;
                }
                date = df.parse(jsection.getString(KEY_OLDEST));
                if (setOldest(date.getTime())) {
                    ret = true;
                }
            } catch (ParseException pe) {
                // Only logged, so callers see a normal return whose result covers the fields set
                // before the failure.
                Log.w("com.lorlemex.data", "Date parse exception in inquiries CreditSectionDto");
            }
            return ret;
        }

        @Override
        public boolean setProperty(String prop, String value) {
            boolean ret = false;
            if (KEY_INQUIRIES.equals(prop)) {
                ret = setInquiries(Integer.parseInt(value));
            } else if (KEY_NEWEST.equals(prop)) {
                // Expects a millisecond count, matching what bindAndExecute writes for this key.
                ret = setNewest(Long.parseLong(value));
            } else if (KEY_OLDEST.equals(prop)) {
                ret = setOldest(Long.parseLong(value));
            } else {
                ret = super.setProperty(prop, value);
            }
            return ret;
        }

        public boolean copyFrom(CreditSectionDto dto) {
            boolean ret = super.copyFrom(dto);
            // Throws ClassCastException for any dto that is not an Inquiries.
            Inquiries other = (Inquiries) dto;
            if (setInquiries(other.getInquiries())) {
                ret = true;
            }
            if (setNewest(other.getNewest())) {
                ret = true;
            }
            if (setOldest(other.getOldest())) {
                ret = true;
            }
            return ret;
        }

        public void bindAndExecute(MintDB.Statement stmt) {
            super.bindAndExecute(stmt);
            stmt.bindString(2, KEY_INQUIRIES);
            stmt.bindEncodedLong(3, inquiries);
            stmt.executeInsert();
            stmt.bindString(2, KEY_NEWEST);
            stmt.bindEncodedLong(3, newest);
            stmt.executeInsert();
            stmt.bindString(2, KEY_OLDEST);
            stmt.bindEncodedLong(3, oldest);
            stmt.executeInsert();
        }

        public int getInquiries() {
            return inquiries;
        }

        private boolean setInquiries(int t) {
            boolean ret = false;
            if (inquiries != t) {
                inquiries = t;
                ret = true;
            }
            return ret;
        }

        public long getNewest() {
            return newest;
        }

        private boolean setNewest(long t) {
            boolean ret = false;
            if (newest != t) {
                newest = t;
                ret = true;
            }
            return ret;
        }

        public long getOldest() {
            return oldest;
        }

        private boolean setOldest(long t) {
            boolean ret = false;
            if (oldest != t) {
                oldest = t;
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Derogatory-remark figures: total remarks, public records and collection accounts, each an
     * int.
     */
    public static class Derogatory extends CreditSectionDto {

        private static final String KEY_TOTAL = "totalDerogatoryRemarks";
        private static final String KEY_PUBLIC_RECORDS = "totalPublicRecords";
        private static final String KEY_COLLECTIONS = "collectionAccounts";

        private int total;
        private int publicRecords;
        private int collections;

        public Derogatory() {
        }

        public boolean fillFromJson(JSONObject jsection) throws JSONException {
            // Like the other sections, the band reference is read first; then each count is read
            // with getInt, which throws JSONException if the key is missing.
            boolean ret = super.fillFromJson(jsection);

            int t = jsection.getInt(KEY_TOTAL);
            if (setTotal(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_PUBLIC_RECORDS);
            if (setPublicRecords(t)) {
                ret = true;
            }

            t = jsection.getInt(KEY_COLLECTIONS);
            if (setCollections(t)) {
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean setProperty(String prop, String value) {
            boolean ret = false;
            if (KEY_TOTAL.equals(prop)) {
                ret = setTotal(Integer.parseInt(value));
            } else if (KEY_PUBLIC_RECORDS.equals(prop)) {
                ret = setPublicRecords(Integer.parseInt(value));
            } else if (KEY_COLLECTIONS.equals(prop)) {
                ret = setCollections(Integer.parseInt(value));
            } else {
                ret = super.setProperty(prop, value);
            }
            return ret;
        }

        public boolean copyFrom(CreditSectionDto dto) {
            boolean ret = super.copyFrom(dto);
            // Throws ClassCastException for any dto that is not a Derogatory.
            Derogatory other = (Derogatory) dto;
            if (setTotal(other.getTotal())) {
                ret = true;
            }
            if (setPublicRecords(other.getPublicRecords())) {
                ret = true;
            }
            if (setCollections(other.getCollections())) {
                ret = true;
            }
            return ret;
        }

        public void bindAndExecute(MintDB.Statement stmt) {
            // Writes four rows: band, total, public records and collections, each with the report
            // and section IDs from the super call.
            super.bindAndExecute(stmt);
            stmt.bindString(2, KEY_TOTAL);
            stmt.bindEncodedLong(3, total);
            stmt.executeInsert();
            stmt.bindString(2, KEY_PUBLIC_RECORDS);
            stmt.bindEncodedLong(3, publicRecords);
            stmt.executeInsert();
            stmt.bindString(2, KEY_COLLECTIONS);
            stmt.bindEncodedLong(3, collections);
            stmt.executeInsert();
        }

        public int getTotal() {
            return total;
        }

        private boolean setTotal(int t) {
            boolean ret = false;
            if (total != t) {
                total = t;
                ret = true;
            }
            return ret;
        }

        public int getPublicRecords() {
            return publicRecords;
        }

        private boolean setPublicRecords(int t) {
            boolean ret = false;
            if (publicRecords != t) {
                publicRecords = t;
                ret = true;
            }
            return ret;
        }

        public int getCollections() {
            return collections;
        }

        private boolean setCollections(int t) {
            boolean ret = false;
            if (collections != t) {
                collections = t;
                ret = true;
            }
            return ret;
        }
    }
}
