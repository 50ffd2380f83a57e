package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.Segnalazione;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Ends the rental of the vehicle with the typed plate where it stands (lat, lon, accuracy), with an
 * optional damage report. The ended rental's id is kept as the recovery rental id, which the
 * feedback screen is given.
 */
public class ConfermaDropoffTargaTask extends PostRequestTask {

    private final String plate;
    private final Segnalazione report;
    private final double lat;
    private final double lon;
    private final float accuracy;

    public ConfermaDropoffTargaTask(String plate, Segnalazione report, PendingIntent call, Context context,
            double lat, double lon, float accuracy) {
        super(call, context);
        this.plate = plate;
        this.report = report;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/dropoff";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("plate", plate);
        body.add("report", gson.toJsonTree(report));
        body.addProperty("latitude", lat);
        body.addProperty("longitude", lon);
        body.addProperty("accuracy", accuracy);
        return gson.toJson(body);
    }

    @Override
    public Serializable decodeResponse(JSONObject response) throws Exception {
        AppState.getInstance(context).setRecoveryRentalId(response.getLong("rentalId"));
        return null;
    }
}
