// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps Android API v2).
package com.google.android.gms.maps.model;

/** An immutable camera: the point looked at, the zoom level, the tilt and the bearing in degrees. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
