package com.landadex.enel.carsharing.fragments;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * The vehicle tab of a rented vehicle: it adds the remaining range.
 */
public class RentalInfoFragment extends VehicleInfoFragment {

    @Override
    protected void showExtra(Veicolo vehicle) {
        extraView.setText(getString(R.string.detail_vehicle_range, vehicle.getCurrentVehicleStatus().getRangeKm()));
    }
}
