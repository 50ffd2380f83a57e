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
 * Starts the pickup of the booked vehicle with the scanned QR codes and the user's position
 * (latitude, longitude and accuracy of the fix). The reply is the rental, a RentalDetail.
 */
public class InizioPickupQrCodeTask extends PostRequestTask {

    /** The body field that names the vehicle: "qrCodes" here. */
    private final String proofName;
    private final Object proof;
    private final Location location;

    public InizioPickupQrCodeTask(Collection<String> qrCodes, Location location, PendingIntent call,
            Context context) {
        this("qrCodes", new JSONArray(qrCodes), location, call, context);
    }

    InizioPickupQrCodeTask(String proofName, Object proof, Location location, PendingIntent call,
            Context context) {
        super(call, context);
        this.proofName = proofName;
        this.proof = proof;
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
            JSONObject body = new JSONObject();
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            body.put("accuracy", location.getAccuracy());
            return body.put(proofName, proof).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), RentalDetail.class);
    }
}
