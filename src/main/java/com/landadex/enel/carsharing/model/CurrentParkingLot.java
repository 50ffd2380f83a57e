package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A parking lot, mapped with Gson. shape is GeoJSON polygon text, sent by the server as a string.
 * A vehicle's current lot carries only its address.
 */
public class CurrentParkingLot implements Serializable {
    private String address;
    private String shape;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShape() {
        return shape;
    }
}
