/*
 * Stand-in for the Google Maps library (com.google.android.gms.maps), which no public registry
 * serves. Only the members MerchantMapActivity calls are here; a plain View stands in for the map,
 * which draws no tiles.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /**
     * Empty here; the library's remove takes the marker off the map.
     */
    public void remove() {
    }

    public void showInfoWindow() {
    }
}
