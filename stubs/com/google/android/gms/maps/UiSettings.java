// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API v2).
package com.google.android.gms.maps;

/** The map's built-in controls; a headless map draws none, so turning them on or off changes nothing. */
public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
