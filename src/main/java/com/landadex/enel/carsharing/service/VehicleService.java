/*
 * Fetches the list of available vehicles, a single vehicle and the list of parking lots. Each
 * fetch method builds a GET task, stores a new RequestExecutor on the shared service and runs the
 * task through it. For the two list replies, the "data" array is read: vehicles are built with the
 * Veicolo constructor and parking lots with Gson into CurrentParkingLot. A single-vehicle reply is
 * passed whole to Veicolo, and its id reaches the task through the service's public vehicleId
 * field.
 */
package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.RequestExecutor;
import com.landadex.enel.carsharing.model.CurrentParkingLot;
import com.landadex.enel.carsharing.model.Veicolo;
import com.landadex.enel.carsharing.task.GetRequestTask;
import com.landadex.enel.carsharing.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleService extends BaseService {
    
    protected static VehicleService instance = null;
    /**
     * These values live on the shared service, not on the tasks. VehicleTask copies vehicleId from
     * here when it is made.
     */
    public String vehicleFilter;
    public String vehicleId;

    public VehicleService(Context context) {
        super(context);
    }

    /**
     * Creates the shared instance lazily. Because vehicleId and vehicleFilter live on this one
     * object, every caller reads and overwrites the same values.
     */
    public static VehicleService getInstance(Context context) {
        if (instance == null) {
            instance = new VehicleService(context);
        }
        return instance;
    }

    public void fetchAvailableVehicles(PendingIntent call, String vehicleFilter) {
        AvailableVehiclesTask availableVehiclesTask = new AvailableVehiclesTask(call, context);
        Logger.debug("CarSharing", availableVehiclesTask.toString());
        this.vehicleFilter = vehicleFilter;
        // Each fetch replaces the stored executor, so the field refers only to the most recent
        // request.
        requestExecutor = new RequestExecutor(context);
        requestExecutor.execute(availableVehiclesTask);
    }

    /**
     * vehicleId must be set before the task is made, because the task copies it from the
     * service. For example, "V12" gives "vehicles/V12".
     */
    public void fetchVehicle(PendingIntent call, String vehicleId) {
    	this.vehicleId = vehicleId;
        VehicleTask vehicleTask = new VehicleTask(call, context);
        Logger.debug("CarSharing", vehicleTask.toString());
        requestExecutor = new RequestExecutor(context);
        requestExecutor.execute(vehicleTask);
    }
    
    public void fetchParkingLots(PendingIntent call) {
        ParkingLotsTask parkingLotsTask = new ParkingLotsTask(call, context);
        Logger.debug("CarSharing", parkingLotsTask.toString());
        requestExecutor = new RequestExecutor(context);
        requestExecutor.execute(parkingLotsTask);
    }
    
    public class AvailableVehiclesTask extends GetRequestTask {

        public AvailableVehiclesTask(PendingIntent call, Context context) {
            super(call, context);
        }

        @Override
        public String getRequestPath() {
            // Fixed path with no query parameters, since getRequestParameters returns null.
            return "vehicles/availables";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            List<Veicolo> veicoli = new ArrayList<Veicolo>();
            JSONArray jsonArray;
            try {
                // A reply without "data" throws JSONException, which is logged, and an empty list
                // is returned. If reading element i throws, the i vehicles already built are kept.
                jsonArray = (JSONArray) response.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    veicoli.add(new Veicolo((JSONObject)jsonArray.get(i)));
                } 
            } catch (JSONException e) { Logger.error("***", e.getMessage());}
            return (Serializable) veicoli;
        }
        
    }
    
    public class VehicleTask extends GetRequestTask {

        /**
         * The copy happens in this field initializer, which runs during construction right after
         * the super call. So when a later fetchVehicle overwrites the service field, an earlier
         * task still builds its path from its own id.
         */
        private final String vehicleId = VehicleService.this.vehicleId;

        public VehicleTask(PendingIntent call, Context context) {
            super(call, context);
        }

        @Override
        public String getRequestPath() {
            return "vehicles/" + vehicleId;
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            Veicolo veicolo = null;
            try {
                // If Veicolo cannot be built from the reply, the error is logged and null is
                // returned instead of a vehicle.
                veicolo = new Veicolo(response);
            } catch (JSONException e) { Logger.error("***", e.getMessage()); }
            return veicolo;
        }
    }
    
    
    public class ParkingLotsTask extends GetRequestTask {

    	public ParkingLotsTask(PendingIntent call, Context context) {
            super(call, context);
        }

        @Override
        public String getRequestPath() {
            return "parking_lots";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            List<CurrentParkingLot> parcheggi = new ArrayList<CurrentParkingLot>();
            JSONArray jsonArray;
            try {
                // Follows the same pattern as the vehicle list, but each element is passed as its
                // JSON text to Gson. For example, a data array of three lots gives a list of three
                // CurrentParkingLot objects.
                jsonArray = (JSONArray) response.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                	Gson gson = new Gson();
                	parcheggi.add(gson.fromJson(jsonArray.get(i).toString(), CurrentParkingLot.class));
                } 
            } catch (JSONException e) { Logger.error("***", e.getMessage());}
            return (Serializable) parcheggi;
        }
        
    }
}
