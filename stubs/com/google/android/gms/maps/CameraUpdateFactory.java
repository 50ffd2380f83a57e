// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API v2).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Camera moves. Zoom z shows the Web Mercator world 256 dp * 2^z wide, as the library does. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(current.target, zoom));
    }

    /**
     * The highest zoom at which the bounds, with padding pixels on each side, fit the map view,
     * centred on the bounds. Like the library it fails while the map view has no size yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double west = x(bounds.southwest.longitude);
            double spanX = x(bounds.northeast.longitude) - west;
            if (spanX < 0) {
                spanX += 1.0;
            }
            double north = y(bounds.northeast.latitude);
            double spanY = y(bounds.southwest.latitude) - north;
            double worldAtZoom0 = 256.0 * density;
            double zoomX = log2(Math.max(1, width - 2 * padding) / (worldAtZoom0 * spanX));
            double zoomY = log2(Math.max(1, height - 2 * padding) / (worldAtZoom0 * spanY));
            double centreY = north + spanY / 2.0;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * centreY))));
            LatLng target = new LatLng(latitude, (west + spanX / 2.0) * 360.0 - 180.0);
            return new CameraPosition(target, (float) Math.min(zoomX, zoomY));
        });
    }

    /** Longitude to the Mercator x in [0, 1]. */
    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to the Mercator y in [0, 1], 0 at the north edge. */
    private static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    /** log2(+infinity), for a zero span, is clamped to the maximum zoom by the map. */
    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
