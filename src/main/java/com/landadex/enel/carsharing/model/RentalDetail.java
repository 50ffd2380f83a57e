package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A rental as the server returns it, mapped with Gson. state is PRE_PICKUP, PICKUP, ENDED or
 * CANCELLED; dateStart is ISO-8601.
 */
public class RentalDetail implements Serializable {
    private Long rentalId;
    private String state;
    private String plate;
    private String dateStart;
    private String vehicleId;

    public Long getRentalId() {
        return rentalId;
    }

    public String getState() {
        return state;
    }

    public String getPlate() {
        return plate;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    @Override
    public String toString() {
        return "RentalDetail [rentalId=" + rentalId + ", state=" + state + ", plate=" + plate
                + ", dateStart=" + dateStart + ", vehicleId=" + vehicleId + "]";
    }
}
