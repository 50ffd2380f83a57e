package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * The user's state on the server: current rental and booking ids and the server time.
 */
public class Stato implements Serializable {
    private Long idRental;
    private Long idBooking;
    private String serverTime;

    public Long getIdRental() {
        return idRental;
    }

    public Long getIdBooking() {
        return idBooking;
    }

    public String getServerTime() {
        return serverTime;
    }
}
