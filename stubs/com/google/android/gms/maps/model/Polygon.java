// Stand-in for com.google.android.gms.maps.model.Polygon (Google Maps Android API v2).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon on the map, made by GoogleMap.addPolygon from the list it is kept in. */
public final class Polygon {
    private final List<Polygon> onMap;
    private final List<LatLng> points;

    /** Called by GoogleMap.addPolygon with the map's live polygon list. */
    public Polygon(List<Polygon> onMap, PolygonOptions options) {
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
