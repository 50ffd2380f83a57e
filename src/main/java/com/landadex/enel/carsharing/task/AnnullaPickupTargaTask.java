package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Cancels the pickup of the given rental, proven by the vehicle's typed plate. The reply carries
 * nothing the app reads.
 */
public class AnnullaPickupTargaTask extends PostRequestTask {

    private final String plate;
    private final Long rentalId;

    public AnnullaPickupTargaTask(String plate, Long rentalId, PendingIntent call, Context context) {
        super(call, context);
        this.plate = plate;
        this.rentalId = rentalId;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/" + rentalId + "/pickup/cancel";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        try {
            return new JSONObject().put("plate", plate).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return null;
    }
}
