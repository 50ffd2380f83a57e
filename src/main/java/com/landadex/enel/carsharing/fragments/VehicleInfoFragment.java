package com.landadex.enel.carsharing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Veicolo;

/**
 * The vehicle tab of the rental detail: model, plate and battery, plus one line the subclass
 * chooses. It keeps the last vehicle it was given and shows it as soon as its view exists.
 */
public abstract class VehicleInfoFragment extends Fragment {

    private TextView modelView;
    private TextView plateView;
    private TextView batteryView;
    protected TextView extraView;
    private Veicolo vehicle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_vehicle_info, parent, false);
        modelView = (TextView) layoutView.findViewById(R.id.vehicle_info_model);
        plateView = (TextView) layoutView.findViewById(R.id.vehicle_info_plate);
        batteryView = (TextView) layoutView.findViewById(R.id.vehicle_info_battery);
        extraView = (TextView) layoutView.findViewById(R.id.vehicle_info_extra);
        if (vehicle != null) {
            showVehicle(vehicle);
        }
        return layoutView;
    }

    public void setVehicle(Veicolo vehicle) {
        this.vehicle = vehicle;
        if (modelView != null) {
            showVehicle(vehicle);
        }
    }

    private void showVehicle(Veicolo vehicle) {
        modelView.setText(vehicle.getVehicleModel().getName());
        plateView.setText(vehicle.getPlate());
        batteryView.setText(getString(R.string.detail_vehicle_battery, vehicle.getCurrentVehicleStatus().getFuelLevel()));
        showExtra(vehicle);
    }

    /**
     * Fills extraView for the state the tab stands for.
     */
    protected abstract void showExtra(Veicolo vehicle);
}
