package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.RentalDetail;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Starts the pickup of the booked vehicle with its typed plate and the user's position. The reply
 * is the rental, a RentalDetail.
 */
public class InizioPickupTargaTask extends PostRequestTask {

    private final String plate;
    private final Location location;

    public InizioPickupTargaTask(String plate, Location location, PendingIntent call, Context context) {
        super(call, context);
        this.plate = plate;
        this.location = location;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/pickup";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        try {
            return InizioPickupQrCodeTask.positionBody(location).put("plate", plate).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), RentalDetail.class);
    }
}
