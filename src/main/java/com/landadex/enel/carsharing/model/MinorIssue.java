package com.landadex.enel.carsharing.model;

import com.google.gson.Gson;

/**
 * A minor issue reported on a rental. Its JSON form is the body of the report request.
 */
public class MinorIssue {

    private long rentalId;
    private String description;

    public MinorIssue(long rentalId, String description) {
        this.rentalId = rentalId;
        this.description = description;
    }

    public long getRentalId() {
        return rentalId;
    }

    public String toJSONString() {
        return new Gson().toJson(this);
    }
}
