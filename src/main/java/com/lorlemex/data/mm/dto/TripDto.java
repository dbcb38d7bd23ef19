/*
 * Holds one trip's description, distance, deductible amount, purpose, date and notes, keyed by
 * tripId. The content setters return true only when they store a changed value. compareTo orders
 * trips newest first, then longest first, then by description.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Represents a single Trip
 * 
 */
public class TripDto extends AbstractDto implements Comparable<TripDto> {

    /**
     * The key for a trip; getId and setId never read or write it.
     */
    private long tripId;
    private String description;
    private BigDecimal distance;
    private BigDecimal deductibleAmt;
    private String purpose;
    private Date date;
    private String notes;
    
    public long getId() {
        // Returns 0 whatever tripId holds.
        return 0;
    }

    public void setId(long id) {
        // ignored; trips are identified by tripId
    }

    public long getTripId() {
        return tripId;
    }

    /**
     * Unlike the content setters, this one returns nothing and does no change check.
     */
    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public String getDescription() {
        return description;
    }

    public boolean setDescription(String description) {
        if (equals(this.description, description)) {
            return false;
        } else {
            this.description = description;
            return true;
        }
    }

    public BigDecimal getDistance() {
        return distance;
    }

    public boolean setDistance(BigDecimal distance) {
        if (equals(this.distance, distance)) {
            return false;
        } else {
            this.distance = distance;
            return true;
        }
    }

    public BigDecimal getDeductibleAmt() {
        return deductibleAmt;
    }

    public boolean setDeductibleAmt(BigDecimal deductibleAmt) {
        if (equals(this.deductibleAmt, deductibleAmt)) {
            return false;
        } else {
            this.deductibleAmt = deductibleAmt;
            return true;
        }
    }

    public String getPurpose() {
        return purpose;
    }

    public boolean setPurpose(String purpose) {
        if (equals(this.purpose, purpose)) {
            return false;
        } else {
            this.purpose = purpose;
            return true;
        }
    }

    public Date getDate() {
        return date;
    }

    public boolean setDate(Date date) {
        if (equals(this.date, date)) {
            return false;
        } else {
            this.date = date;
            return true;
        }
    }

    public String getNotes() {
        return notes;
    }

    public boolean setNotes(String notes) {
        if (equals(this.notes, notes)) {
            return false;
        } else {
            this.notes = notes;
            return true;
        }
    }

    /**
     * Sort by date (last trip first), then distance (biggest first), then by description
     */
    public int compareTo(TripDto another) {
        // Negating the date comparison puts a later date ahead of an earlier one.
        int reply = -this.date.compareTo(another.getDate());
        if (reply == 0) {
            // Same reversal for distance: 12.5 against 3 compares positive, is negated to
            // negative, and so the 12.5 trip sorts first. BigDecimal.compareTo ignores scale, so
            // 2.0 and 2.00 tie and fall through to the description.
            reply = -this.distance.compareTo(another.getDistance());
            if (reply == 0) {
                // If either description is null, the result stays 0 and the two trips tie.
                if (description != null && another.getDescription() != null) {
                    reply = description.compareToIgnoreCase(another.getDescription());
                }
            }
        }
        return reply;
    }
}
