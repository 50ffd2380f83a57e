package com.landadex.enel.carsharing;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;

/**
 * Map state shared by the presenters, which CarMapFragment replaces on every resume and rental
 * change: the marker of the user's position and the last fix it stands on.
 */
public class MapSettings {
    private Marker marker;
    private Location location;

    /**
     * The position marker, or null before the first fix. Taps on it are ignored by the map.
     */
    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * The last fix handed to a presenter, or null.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
