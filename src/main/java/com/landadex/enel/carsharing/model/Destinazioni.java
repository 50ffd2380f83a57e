package com.landadex.enel.carsharing.model;

import java.io.Serializable;

/**
 * A destination the user may declare when booking. Its name is the spinner text.
 */
public class Destinazioni implements Serializable {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
