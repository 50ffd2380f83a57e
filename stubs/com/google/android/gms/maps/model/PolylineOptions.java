// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps Android API v2).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** The points of a line for GoogleMap.addPolyline; a headless map draws no width or colour. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
