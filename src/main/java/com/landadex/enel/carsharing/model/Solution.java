package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A bookable slot found by the booking search: ISO start and end, the depot and the vehicle type.
 * daAutorizzare marks a slot outside the depot's opening hours, which the user is warned about.
 */
public class Solution implements Serializable {
    private String dataStart;
    private String dataEnd;
    private boolean daAutorizzare;
    private VehicleType vehicleType;
    private Depositi deposits;

    public String getDataStart() {
        return dataStart;
    }

    public String getDataEnd() {
        return dataEnd;
    }

    public boolean isDaAutorizzare() {
        return daAutorizzare;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public Depositi getDeposits() {
        return deposits;
    }
}
