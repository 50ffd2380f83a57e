package com.landadex.enel.carsharing.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A vehicle on the map, built from the server's vehicle JSON. The booked and rented flags and the
 * seat count are set by the map screen, not read from the server.
 */
public class Veicolo implements ClusterItem, Serializable {
    private String plate;
    private VehicleModel vehicleModel;
    private VehicleStatus currentVehicleStatus;
    private CurrentParkingLot currentParkingLot;
    private int numeroPosti;
    private boolean prenotata;
    private boolean noleggiata;

    /**
     * Reads plate, vehicleModel {name, numberOfSeats}, currentVehicleStatus {latitude, longitude,
     * fuelLevel, rangeKm, accuracy} and currentParkingLot {address}. A missing key throws.
     */
    public Veicolo(JSONObject json) throws JSONException {
        plate = json.getString("plate");
        JSONObject model = json.getJSONObject("vehicleModel");
        vehicleModel = new VehicleModel(model.getString("name"), model.getInt("numberOfSeats"));
        JSONObject status = json.getJSONObject("currentVehicleStatus");
        currentVehicleStatus = new VehicleStatus(status.getDouble("latitude"), status.getDouble("longitude"),
                status.getInt("fuelLevel"), status.getInt("rangeKm"), status.getDouble("accuracy"));
        currentParkingLot = new CurrentParkingLot();
        currentParkingLot.setAddress(json.getJSONObject("currentParkingLot").getString("address"));
    }

    public String getPlate() {
        return plate;
    }

    public VehicleModel getVehicleModel() {
        return vehicleModel;
    }

    public VehicleStatus getCurrentVehicleStatus() {
        return currentVehicleStatus;
    }

    public CurrentParkingLot getCurrentParkingLot() {
        return currentParkingLot;
    }

    /**
     * Built from the current status on each call, so the vehicle stays serializable.
     */
    public LatLng getLatLng() {
        return new LatLng(currentVehicleStatus.getLatitude(), currentVehicleStatus.getLongitude());
    }

    @Override
    public LatLng getPosition() {
        return getLatLng();
    }

    public int getNumeroPosti() {
        return numeroPosti;
    }

    public void setNumeroPosti(int numeroPosti) {
        this.numeroPosti = numeroPosti;
    }

    public boolean isPrenotata() {
        return prenotata;
    }

    public void setPrenotata(boolean prenotata) {
        this.prenotata = prenotata;
    }

    public boolean isNoleggiata() {
        return noleggiata;
    }

    public void setNoleggiata(boolean noleggiata) {
        this.noleggiata = noleggiata;
    }
}
