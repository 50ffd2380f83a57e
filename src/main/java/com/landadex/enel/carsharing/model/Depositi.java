package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A depot where booked vehicles are picked up. Two depots with the same id are equal, so a depot
 * from the intent extras is found in the app context's list.
 */
public class Depositi implements Serializable {
    private Long id;
    private String name;
    private double lat;
    private double lng;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Depositi && id != null && id.equals(((Depositi) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
