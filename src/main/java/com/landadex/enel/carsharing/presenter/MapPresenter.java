package com.landadex.enel.carsharing.presenter;

import android.location.Location;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * How the map screen frames the camera, shows the user's position and sets up its menu. The
 * default presenter serves a free session, the booking presenter an active booking or rental.
 */
public interface MapPresenter {

    /**
     * Frames the location and its accuracy circle, with padding in pixels around it. Does nothing
     * without a map or a location.
     */
    void centerOnLocation(GoogleMap map, Location location, int padding);

    /**
     * Shows or hides the map menu items for this mode.
     */
    void prepareMenu(Menu menu);

    /**
     * The area the camera should keep in view, or null.
     */
    LatLngBounds getBounds();

    /**
     * Moves the position marker to the new fix. The first fix also moves the camera.
     */
    void updateLocation(GoogleMap map, Location location);

    /**
     * The vehicle of the rental in progress.
     */
    void setRentalVehicle(Veicolo vehicle);
}
