// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android API v2).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the map, made by GoogleMap.addPolyline from the list it is kept in. */
public final class Polyline {
    private final List<Polyline> onMap;
    private final List<LatLng> points;

    /** Called by GoogleMap.addPolyline with the map's live polyline list. */
    public Polyline(List<Polyline> onMap, PolylineOptions options) {
        this.onMap = onMap;
        this.points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        onMap.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
