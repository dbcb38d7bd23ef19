/*
 * Stand-in for the Google Maps library (com.google.android.gms.maps), which no public registry
 * serves. Only the members MerchantMapActivity calls are here; a plain View stands in for the map,
 * which draws no tiles.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Stored unchanged; the library clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
