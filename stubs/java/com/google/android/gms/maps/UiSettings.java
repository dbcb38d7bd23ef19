/*
 * Stand-in for the Google Maps library (com.google.android.gms.maps), which no public registry
 * serves. Only the members MerchantMapActivity calls are here; a plain View stands in for the map,
 * which draws no tiles.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    /**
     * Only stored; the library shows or hides zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
