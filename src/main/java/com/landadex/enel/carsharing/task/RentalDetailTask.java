package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.enel.carsharing.RentalDetailResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Fetches the detail of the given rental (vehicle, state and price). The reply's "data" is a
 * RentalDetailResponse.
 */
public class RentalDetailTask extends GetRequestTask {

    private final long rentalId;

    public RentalDetailTask(PendingIntent call, Context context, long rentalId) {
        super(call, context);
        this.rentalId = rentalId;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/" + rentalId + "/detail";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    /**
     * A reply that does not parse reaches the receiver as an error.
     */
    @Override
    public Serializable decodeResponse(JSONObject response) throws JSONException {
        return new RentalDetailResponse(response);
    }
}
