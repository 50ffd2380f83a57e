package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Asks the vehicle of the given rental to unlock again. The reply's data is the rental id, a Long.
 */
public class RetryPickupTask extends PostRequestTask {

    private final Long rentalId;

    public RetryPickupTask(Long rentalId, PendingIntent call, Context context) {
        super(call, context);
        this.rentalId = rentalId;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/" + rentalId + "/unlock";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) throws Exception {
        return response.getLong("rentalId");
    }
}
