/*
 * Mutable holder for one nearby place search result, filled field by field through setters with no
 * validation. The category id and name link the place to a local category, and the position is
 * kept as a MintLocation.
 */
package com.lorlemex.data.dto;

import com.lorlemex.data.util.MintLocation;

/**
 * A place found near the user: its name, the matching category, where it is and how far away (in
 * metres).
 */
public class GooglePlacesDto {
    private String name;
    private String referenceToken;
    private String categoryName;
    /**
     * Primitive, so a result whose id was never set reads 0, the same value that means no local
     * category matched.
     */
    private long categoryId;
    private MintLocation location;
    /**
     * Distance as given to the setter; it is 0 until set.
     */
    private double distance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReferenceToken(String referenceToken) {
        this.referenceToken = referenceToken;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * 0 when no local category matches.
     */
    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public MintLocation getLocation() {
        return location;
    }

    public void setLocation(MintLocation location) {
        this.location = location;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
