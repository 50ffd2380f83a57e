/*
 * POSTs the step type and the damage report to the rental's confirmation path; the base class runs
 * the call in the background and answers through the PendingIntent, with a null "data" on success.
 */
package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.Segnalazione;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Confirms a step of the given rental with its damage report; type names the step ("PICKUP"). The
 * reply carries nothing the app reads.
 */
public class ConfermaPickupDropoffTask extends PostRequestTask {

    private final Segnalazione report;
    private final Long rentalId;
    private final String type;

    public ConfermaPickupDropoffTask(Segnalazione report, PendingIntent call, Context context, Long rentalId,
            String type) {
        super(call, context);
        this.report = report;
        this.rentalId = rentalId;
        this.type = type;
    }

    @Override
    public String getRequestPath() {
        return "users/self/rentals/" + rentalId + "/confirmation";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public String getBodyParameters() {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        // toJsonTree nests the report as a JSON object rather than a quoted string; a null report
        // becomes JSON null, which Gson by default leaves out when it writes the body.
        body.add("report", gson.toJsonTree(report));
        return gson.toJson(body);
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        // With a null result onPostExecute finds no Map, so AppState is not told, even though
        // hasToManageStato is true.
        return null;
    }
}
