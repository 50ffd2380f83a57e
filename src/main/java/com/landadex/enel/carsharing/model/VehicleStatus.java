/*
 * Keeps a vehicle's last reported state: all five values are set once by the constructor, and the
 * class has only getters.
 */
package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * The last reported state of a vehicle: position, battery level (0-100), range and accuracy.
 */
public class VehicleStatus implements Serializable {
    private double latitude;
    private double longitude;
    private int fuelLevel;
    private int rangeKm;
    private double accuracy;

    /**
     * Arguments run latitude, longitude, fuel level, range, accuracy; swapping two values of the
     * same type still compiles but stores them in the wrong fields.
     */
    public VehicleStatus(double latitude, double longitude, int fuelLevel, int rangeKm, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.fuelLevel = fuelLevel;
        this.rangeKm = rangeKm;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public int getRangeKm() {
        return rangeKm;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
