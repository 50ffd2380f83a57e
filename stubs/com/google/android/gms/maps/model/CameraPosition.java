// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps Android API v2).
package com.google.android.gms.maps.model;

/** An immutable camera: the point looked at and the zoom level (a headless map has no tilt or bearing). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }
}
