/*
 * Draws a driving route between two points on a GoogleMap. start registers a fresh RouteReceiver
 * and asks GeofenceManager for a route, handing it the receiver's PendingIntent. When the result
 * arrives, onRouteReady decodes the encoded polyline, draws it in the configured color and moves
 * the camera to fit it. A reset broadcast or clear removes the line, and stop unregisters the
 * receiver. Every start first drops the previous receiver and route, so a drawer shows at most one
 * route at a time.
 */
package com.landadex.enel.carsharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.landadex.enel.carsharing.service.ActionResultReceiver;
import com.landadex.enel.carsharing.service.GeofenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class RouteDrawer {
    private int color;
    private GoogleMap map;
    private Context context;
    private Polyline polyline;
    private Marker marker;
    private GeofenceManager geofencer;
    private RouteReceiver routeReceiver;

    public RouteDrawer(GoogleMap map, Context context, int color) {
        this.map = map;
        this.context = context;
        this.geofencer = GeofenceManager.getInstance(context);
        this.setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void stop() {
        if ( routeReceiver != null ) {
            routeReceiver.unregister(context);
        }
    }

    /**
     * Stops the previous receiver and clears the previous route first, then registers a fresh
     * receiver. The receiver is registered
     * even when a point is null; no route is requested then, but a later reset broadcast can still
     * clear the map.
     */
    public void start(final LatLng startPoint, final LatLng endPoint) {
        stop();
        clear();
        routeReceiver = new RouteReceiver();
        PendingIntent pendingIntent = routeReceiver.register(context);
        if ( startPoint != null && endPoint != null ) {
            geofencer.requestRoute(startPoint, endPoint, pendingIntent);
        }
    }

    public void clear() {
        if ( polyline != null ) {
            polyline.remove();
        }
        polyline = null;
        if ( marker != null ) {
            marker.hideInfoWindow();
            marker.setSnippet(null);
        }
        marker = null;
    }

    private class RouteReceiver extends ActionResultReceiver {

        @Override
        public void onRouteReady(Context context, Intent intent) {
            // The extras must hold "points" as a String and "duration" and "distance" as Integers;
            // a missing number throws NullPointerException when it is unboxed.
            HashMap data = (HashMap)intent.getSerializableExtra("data");
            String encodedPolyline = (String)data.get("points");
            int duration = (Integer)data.get("duration");
            int distance = (Integer)data.get("distance");

            // decodifica del polyline
            List<LatLng> routePoints = PolyUtil.decode(encodedPolyline);
            PolylineOptions polyOpt = new PolylineOptions().addAll(routePoints).width(10.0F).color(color);

            updateInfo(duration, distance);

            // Kept so that clear can remove this line later.
            polyline = map.addPolyline(polyOpt);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for ( LatLng point : routePoints ) {
                builder.include(point);
            }

            // LatLngBounds.Builder.build throws IllegalStateException when no points were
            // included, which is the case for an empty decoded route.
            LatLngBounds bounds = builder.build();
            Resources resources = context.getResources();
            // 60 sp converted to pixels; with a scaledDensity of 2.0 that gives 120 px of padding
            // around the route.
            final int padding60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, resources.getDisplayMetrics());
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding60));
        }

        @Override
        public void onRouteReset(Context context, Intent intent) {
            clear();
        }

        @Override
        public void onStopped() {
        }
    }

    private void updateInfo(int duration, int distance) {
        if ( marker != null ) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The duration is in seconds and is formatted as a GMT time of day, so 3725 gives
            // 01:02:05. Hours wrap at 24, so 90000 gives 01:00:00.
            Date date = new Date(duration * 1000);

            String durationText = format.format(date);
            String distanceText = distance + " m";
            String snippet = distanceText + " / " + durationText;
            marker.setSnippet(snippet);
            // Hiding and then showing again redraws an open info window with the new snippet.
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

}
