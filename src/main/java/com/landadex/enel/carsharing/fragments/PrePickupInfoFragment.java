package com.landadex.enel.carsharing.fragments;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * The vehicle tab of a booked vehicle: it adds where the vehicle is parked, to find it.
 */
public class PrePickupInfoFragment extends VehicleInfoFragment {

    @Override
    protected void showExtra(Veicolo vehicle) {
        extraView.setText(getString(R.string.detail_vehicle_address, vehicle.getCurrentParkingLot().getAddress()));
    }
}
