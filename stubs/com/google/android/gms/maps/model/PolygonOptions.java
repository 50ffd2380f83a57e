// Stand-in for com.google.android.gms.maps.model.PolygonOptions (Google Maps Android API v2).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** The outline points of a polygon for GoogleMap.addPolygon; a headless map draws no stroke or fill. */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
