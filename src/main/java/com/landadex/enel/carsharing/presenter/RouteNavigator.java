package com.landadex.enel.carsharing.presenter;

import com.google.android.gms.maps.model.LatLng;
import com.landadex.enel.carsharing.RouteDrawer;
import com.landadex.enel.carsharing.model.Colonnina;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * Hands the route to RouteDrawer, which asks the directions service and draws the reply. A
 * missing start or target leaves the map without a route, as RouteDrawer.start does.
 */
public class RouteNavigator implements RouteProvider {

    @Override
    public void drawRouteToVehicle(RouteDrawer drawer, Veicolo vehicle, LatLng from) {
        drawer.start(from, vehicle == null ? null : vehicle.getLatLng());
    }

    @Override
    public void drawRouteToCharger(RouteDrawer drawer, Colonnina charger, LatLng from) {
        drawer.start(from, charger == null ? null : new LatLng(charger.getLat(), charger.getLon()));
    }
}
