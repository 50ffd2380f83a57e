package com.landadex.enel.carsharing.activity;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * Draws each vehicle of the map with the pin CarMapFragment.addVehicleMarker chooses for it: by
 * model, then booked, then battery level. Groups of vehicles keep the default cluster icon.
 */
public class VehicleClusterRenderer extends DefaultClusterRenderer<Veicolo> {

    public VehicleClusterRenderer(Context context, GoogleMap map, ClusterManager<Veicolo> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * The marker title is the plate.
     */
    @Override
    protected void onBeforeClusterItemRendered(Veicolo vehicle, MarkerOptions markerOptions) {
        markerOptions.title(vehicle.getPlate());
        int res = getPinResource(vehicle);
        if (res != 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(res));
        }
    }

    /**
     * The fuel level is a whole number (Veicolo truncates it) and the thresholds are strict: 76
     * takes the fourth pin, 75 the third, 25 the first. A model that is neither "zoe" nor "twizy"
     * gets 0 (no pin).
     */
    public static int getPinResource(Veicolo vehicle) {
        String model = vehicle.getVehicleModel().getName().toLowerCase();
        int fuelLevel = vehicle.getCurrentVehicleStatus().getFuelLevel();
        if (model.contains("zoe")) {
            if (vehicle.isPrenotata()) {
                return R.drawable.pin_car_2_prenotata;
            } else if (fuelLevel > 75) {
                return R.drawable.pin_car_2_4;
            } else if (fuelLevel > 50) {
                return R.drawable.pin_car_2_3;
            } else if (fuelLevel > 25) {
                return R.drawable.pin_car_2_2;
            }
            return R.drawable.pin_car_2_1;
        } else if (model.contains("twizy")) {
            if (vehicle.isPrenotata()) {
                return R.drawable.pin_car_1_prenotata;
            } else if (fuelLevel > 75) {
                return R.drawable.pin_car_1_4;
            } else if (fuelLevel > 50) {
                return R.drawable.pin_car_1_3;
            } else if (fuelLevel > 25) {
                return R.drawable.pin_car_1_2;
            }
            return R.drawable.pin_car_1_1;
        }
        return 0;
    }
}
