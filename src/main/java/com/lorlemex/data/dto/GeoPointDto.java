/*
 * Mutable holder for one position sample. Coordinates are BigDecimal, so they keep exactly the
 * decimal digits they are given. It also holds the time the sample was taken and the id of its
 * trip. Setters store the references they are passed and validate nothing.
 */
package com.lorlemex.data.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One recorded point of a trip.
 */
public class GeoPointDto {
    private BigDecimal latitude;
    private BigDecimal longitude;
    private Date timeStamp;
    /**
     * Primitive, so a point whose trip was never set reads trip 0.
     */
    private int tripId;

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }
}
