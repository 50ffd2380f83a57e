package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A vehicle type offered for bookings, as listed in the app context. Its label is the spinner text.
 */
public class VehicleType implements Serializable {
    private Long id;
    private String label;

    public Long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
