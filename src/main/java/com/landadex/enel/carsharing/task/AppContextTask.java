/*
 * GETs the "context" path, decodes the reply with Gson into a ContextApp, stores it in AppState
 * and returns it as "data".
 */
package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.model.ContextApp;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the app context and saves it in AppState; "data" is the ContextApp.
 */
public class AppContextTask extends GetRequestTask {

    public AppContextTask(PendingIntent call, Context context) {
        super(call, context);
    }

    @Override
    public String getRequestPath() {
        return "context";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        ContextApp contextApp = new Gson().fromJson(response.toString(), ContextApp.class);
        // This runs in doInBackground, so AppState holds the context before the receiver hears
        // back; a parse or save failure reaches the receiver as "message" instead.
        AppState.getInstance(context).saveContextApp(contextApp);
        return contextApp;
    }
}
