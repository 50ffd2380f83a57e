package com.landadex.enel.carsharing.model;

import java.io.Serializable;
import java.util.List;

/**
 * The app context sent by the server at start: display settings, booking rules and the lists the
 * booking screen offers.
 */
public class ContextApp implements Serializable {
    private DisplaySettings displaySettings;
    private int prePickupDuration;
    private String solutionNotFoundMessage;
    private List<Depositi> depots;
    private List<Destinazioni> destinations;
    private List<VehicleType> vehicleTypes;

    public DisplaySettings getDisplaySettings() {
        return displaySettings;
    }

    /** Minutes a booked vehicle is held before pickup. */
    public int getPrePickupDuration() {
        return prePickupDuration;
    }

    public String getSolutionNotFoundMessage() {
        return solutionNotFoundMessage;
    }

    public List<Depositi> getDepots() {
        return depots;
    }

    public List<Destinazioni> getDestinations() {
        return destinations;
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }
}
