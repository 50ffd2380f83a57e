package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.Colonnina;
import com.landadex.enel.carsharing.task.GetRequestTask;
import com.landadex.enel.carsharing.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the charging stations around a point. getInstance keeps one shared instance.
 */
public class ProximityAlarm {

    protected static ProximityAlarm instance = null;
    private Context context;

    /**
     * The application context is kept, because the instance outlives the screen that asks first.
     */
    private ProximityAlarm(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ProximityAlarm getInstance(Context context) {
        if (instance == null) {
            instance = new ProximityAlarm(context);
        }
        return instance;
    }

    /**
     * The reply's "data" is an ArrayList of the chargers near lat, lng.
     */
    public void getChargers(double lat, double lng, PendingIntent call) {
        new ChargersTask(call, context, lat, lng).doExecute();
    }

    public class ChargersTask extends GetRequestTask {

        private double lat;
        private double lng;

        public ChargersTask(PendingIntent call, Context context, double lat, double lng) {
            super(call, context);
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public String getRequestPath() {
            return "chargers";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("lat", String.valueOf(lat));
            parameters.put("lng", String.valueOf(lng));
            return parameters;
        }

        /**
         * Each element of "data" is mapped to a Colonnina with Gson.
         */
        @Override
        public Serializable decodeResponse(JSONObject response) {
            ArrayList<Colonnina> colonnine = new ArrayList<Colonnina>();
            try {
                JSONArray jsonArray = response.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    colonnine.add(new Gson().fromJson(jsonArray.get(i).toString(), Colonnina.class));
                }
            } catch (JSONException e) {
                Logger.error("***", e.getMessage());
            }
            return colonnine;
        }
    }
}
