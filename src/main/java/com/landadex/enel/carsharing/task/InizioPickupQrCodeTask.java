package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.RentalDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Starts the pickup of the booked vehicle with the scanned QR codes and the user's position. The
 * reply is the rental, a RentalDetail.
 */
public class InizioPickupQrCodeTask extends PostRequestTask {

    private final Collection<String> qrCodes;
    private final Location location;

    public InizioPickupQrCodeTask(Collection<String> qrCodes, Location location, PendingIntent call,
            Context context) {
        super(call, context);
        this.qrCodes = qrCodes;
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
            return positionBody(location).put("qrCodes", new JSONArray(qrCodes)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), RentalDetail.class);
    }

    /**
     * The body part every pickup start carries: latitude, longitude and accuracy of the fix.
     */
    static JSONObject positionBody(Location location) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("latitude", location.getLatitude());
        body.put("longitude", location.getLongitude());
        body.put("accuracy", (double) location.getAccuracy());
        return body;
    }
}
