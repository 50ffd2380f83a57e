package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A charging station, mapped with Gson. plugType holds "01" and/or "02"; stato is one of
 * Libera/AVAILABLE, Occupata/MAINTENANCE, CHARGING/Ricarica.
 */
public class Colonnina implements Serializable {
    private String id;
    private String address;
    private double lat;
    private double lon;
    private String plugType;
    private String stato;

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getPlugType() {
        return plugType;
    }

    public String getStato() {
        return stato;
    }

    /**
     * The spinner text.
     */
    @Override
    public String toString() {
        return address;
    }
}
