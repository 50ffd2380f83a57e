/*
 * Holds three flags from the server that turn optional booking-screen fields on or off; each is a
 * boxed Boolean, so a flag absent from the data stays null.
 */
package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * Which optional fields the booking screen shows.
 */
public class DisplaySettings implements Serializable {
    /**
     * Unboxing a null getter result in a condition throws NullPointerException, so a null check
     * must come first.
     */
    private Boolean vehicleSelectionEnabled;
    private Boolean destinationSelectionEnabled;
    private Boolean showZtlOption;

    public Boolean getVehicleSelectionEnabled() {
        return vehicleSelectionEnabled;
    }

    public Boolean getDestinationSelectionEnabled() {
        return destinationSelectionEnabled;
    }

    public Boolean getShowZtlOption() {
        return showZtlOption;
    }
}
