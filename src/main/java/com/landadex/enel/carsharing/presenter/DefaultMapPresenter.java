package com.landadex.enel.carsharing.presenter;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.landadex.enel.carsharing.MapSettings;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * Presenter of a session without booking or rental: the first fix centers the map on the user,
 * and the bounds are the user's position alone.
 */
public class DefaultMapPresenter implements MapPresenter {
    /**
     * Smallest radius framed around a location, so a point without accuracy (a charger) is not
     * shown at the closest zoom.
     */
    static final double MIN_RADIUS_METRES = 100.0;
    /**
     * Padding in pixels of the camera moves made on the first fix.
     */
    static final int FIRST_FIX_PADDING = 200;
    /**
     * The equator's length over the 256 dp width of the world at zoom 0.
     */
    private static final double METRES_PER_DP_AT_ZOOM_0 = 40075016.686 / 256;

    protected final Context context;
    protected final MapSettings settings;

    public DefaultMapPresenter(Context context, MapSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Frames a circle of the location's accuracy (at least MIN_RADIUS_METRES) in the screen width
     * less the padding on each side. The zoom comes from the display size, so the move works
     * before the map view is laid out.
     */
    @Override
    public void centerOnLocation(GoogleMap map, Location location, int padding) {
        if (map == null || location == null) {
            return;
        }
        LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
        double radius = Math.max(location.getAccuracy(), MIN_RADIUS_METRES);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double widthDp = Math.max(1, metrics.widthPixels - 2 * padding) / metrics.density;
        // At zoom z one dp spans METRES_PER_DP_AT_ZOOM_0 * cos(latitude) / 2^z metres.
        double zoom = Math.log(widthDp * METRES_PER_DP_AT_ZOOM_0
                * Math.cos(Math.toRadians(center.latitude)) / (2 * radius)) / Math.log(2);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
    }

    /**
     * Every item is shown. The same menu may have been prepared by the booking presenter before.
     */
    @Override
    public void prepareMenu(Menu menu) {
        int[] ids = {R.id.action_sos, R.id.action_account, R.id.action_faq, R.id.action_tour,
                R.id.action_logout};
        for (int id : ids) {
            menu.findItem(id).setVisible(true);
        }
    }

    /**
     * Bounds of the last fix alone, which CarMapFragment widens with the selected marker.
     */
    @Override
    public LatLngBounds getBounds() {
        Location location = settings.getLocation();
        if (location == null) {
            return null;
        }
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        return new LatLngBounds(point, point);
    }

    /**
     * Throws when the map is not ready yet; CarMapFragment catches it.
     */
    @Override
    public void updateLocation(GoogleMap map, Location location) {
        boolean first = settings.getLocation() == null;
        settings.setLocation(location);
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        Marker marker = settings.getMarker();
        if (marker == null) {
            settings.setMarker(map.addMarker(new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
        } else {
            marker.setPosition(position);
        }
        if (first) {
            onFirstLocation(map, location);
        }
    }

    /**
     * Without a rental there is no vehicle to keep in view.
     */
    @Override
    public void setRentalVehicle(Veicolo vehicle) {
    }

    protected void onFirstLocation(GoogleMap map, Location location) {
        centerOnLocation(map, location, FIRST_FIX_PADDING);
    }
}
