package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.landadex.enel.carsharing.request.ApiClient;
import com.landadex.enel.carsharing.util.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the directions service for routes. getInstance keeps one shared instance.
 */
public class GeofenceManager {

    protected static GeofenceManager instance = null;
    private Context context;

    /**
     * The application context is kept, because the instance outlives the screen that asks first.
     */
    private GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /**
     * Runs in the background. The answer goes through call with "route" = "READY" and "data" = a
     * HashMap of "points" (the encoded polyline), "duration" (seconds) and "distance" (metres) of
     * the first route; a failure sends "message" instead.
     */
    public void requestRoute(final LatLng start, final LatLng end, final PendingIntent call) {
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                Intent result = new Intent();
                try {
                    Map<String, String> query = new HashMap<String, String>();
                    query.put("origin", start.latitude + "," + start.longitude);
                    query.put("destination", end.latitude + "," + end.longitude);
                    String directionsUrl = System.getProperty("carsharing.directionsUrl",
                            "https://maps.googleapis.com/maps/api/directions/json");
                    JSONObject response = ApiClient.getInstance(context).getWithKey(directionsUrl, null, query);
                    JSONObject route = response.getJSONArray("routes").getJSONObject(0);
                    JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("points", route.getJSONObject("overview_polyline").getString("points"));
                    data.put("duration", leg.getJSONObject("duration").getInt("value"));
                    data.put("distance", leg.getJSONObject("distance").getInt("value"));
                    result.putExtra("route", "READY");
                    result.putExtra("data", data);
                } catch (Exception e) {
                    Logger.error("***", String.valueOf(e));
                    result.putExtra("message", String.valueOf(e));
                }
                return result;
            }

            @Override
            protected void onPostExecute(Intent result) {
                try {
                    call.send(context, 0, result);
                } catch (PendingIntent.CanceledException e) {
                    Logger.error("***", String.valueOf(e));
                }
            }
        }.execute();
    }
}
