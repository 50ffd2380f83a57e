// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API v2).
package com.google.android.gms.maps.model;

/**
 * A marker image: either a drawable resource or the default marker in a hue. Descriptors of the
 * same image are equal, so a test can compare a marker's icon with the one it expects.
 */
public final class BitmapDescriptor {
    /** The drawable resource id, or 0 for the default marker. */
    final int resourceId;
    /** The default marker's hue; unused for a resource image. */
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** Stand-in only (the map decodes it; tests may read it): the drawable id, 0 for the default marker. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && resourceId == ((BitmapDescriptor) o).resourceId
                && Float.compare(hue, ((BitmapDescriptor) o).hue) == 0;
    }

    @Override
    public int hashCode() {
        return resourceId * 31 + Float.floatToIntBits(hue);
    }
}
