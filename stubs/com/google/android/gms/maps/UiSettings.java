// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API v2).
package com.google.android.gms.maps;

/** The map's built-in controls; a headless map only records which are on (both on by default). */
public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
