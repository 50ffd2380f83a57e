package com.landadex.enel.carsharing.presenter;

import com.google.android.gms.maps.model.LatLng;
import com.landadex.enel.carsharing.RouteDrawer;
import com.landadex.enel.carsharing.model.Colonnina;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * Draws a route from the user's position to a vehicle or a charger.
 */
public interface RouteProvider {

    void drawRouteToVehicle(RouteDrawer drawer, Veicolo vehicle, LatLng from);

    void drawRouteToCharger(RouteDrawer drawer, Colonnina charger, LatLng from);
}
