/*
 * Cancels a booking with an authenticated DELETE on the rental's path, passing the plate as a
 * request parameter and sending no body, then decodes the reply with Gson into a RentalDetail. It
 * extends AuthenticatedRequestTask directly rather than a GET or POST base, so it chooses its own
 * method and keeps the reply out of AppState.
 */
package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.RentalDetail;
import com.landadex.enel.carsharing.request.HttpMethod;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Cancels the booking with the given rental id; the plate must be the booked vehicle's. The reply
 * is the cancelled RentalDetail.
 */
public class DeleteBookingTask extends AuthenticatedRequestTask {

    private Long rentalId;
    private String plate;

    public DeleteBookingTask(PendingIntent call, Context context, Long rentalId, String plate) {
        super(call, context);
        this.rentalId = rentalId;
        this.plate = plate;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/" + rentalId;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        // A new map is built on each call; a null plate is still put under "plate", since HashMap
        // allows null values.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("plate", plate);
        return parameters;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), RentalDetail.class);
    }
}
