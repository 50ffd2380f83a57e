package com.landadex.enel.carsharing.model;

/**
 * The vehicle of a booking's details.
 */
public class Vehicle {
    private String plate;

    @Override
    public String toString() {
        return "Vehicle [plate=" + plate + "]";
    }
}
