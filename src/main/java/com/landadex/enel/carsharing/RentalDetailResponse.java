package com.landadex.enel.carsharing;

import com.landadex.enel.carsharing.model.Veicolo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The polled detail of a rental: its state, the vehicle and the price so far (the per-minute rate,
 * the minutes since the rental started and the amount).
 */
public class RentalDetailResponse implements Serializable {
    private long rentalId;
    private String state;
    private Veicolo vehicle;
    private double pricePerMinute;
    private long minutes;
    private double amount;

    /**
     * Reads rentalId, state, vehicle (a vehicle object), pricePerMinute, minutes and amount. A
     * missing key throws.
     */
    public RentalDetailResponse(JSONObject json) throws JSONException {
        rentalId = json.getLong("rentalId");
        state = json.getString("state");
        vehicle = new Veicolo(json.getJSONObject("vehicle"));
        pricePerMinute = json.getDouble("pricePerMinute");
        minutes = json.getLong("minutes");
        amount = json.getDouble("amount");
    }

    public Veicolo getVehicle() {
        return vehicle;
    }

    public double getPricePerMinute() {
        return pricePerMinute;
    }

    public long getMinutes() {
        return minutes;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "RentalDetailResponse [rentalId=" + rentalId + ", state=" + state + ", vehicle=" + vehicle
                + ", minutes=" + minutes + ", amount=" + amount + "]";
    }
}
