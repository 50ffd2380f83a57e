package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * The model of a vehicle: its name ("zoe" or "twizy" in it picks the pins) and its seats.
 */
public class VehicleModel implements Serializable {
    private String name;
    private int numberOfSeats;

    public VehicleModel(String name, int numberOfSeats) {
        this.name = name;
        this.numberOfSeats = numberOfSeats;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfSeats() {
        return numberOfSeats;
    }
}
