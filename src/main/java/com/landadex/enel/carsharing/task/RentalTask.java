package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.RentalDetail;
import com.landadex.enel.carsharing.request.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Either books a vehicle (a POST of the rental type, the vehicle's plate and position) or reads a
 * rental by id (a GET). Both replies are a RentalDetail.
 */
public class RentalTask extends AuthenticatedRequestTask {

    private String type;
    private Location vehicleLocation;
    private String plate;
    private Boolean immediate;
    private long rentalId;

    /**
     * Books the vehicle with the given plate; type is the state asked for, "PRE_PICKUP".
     */
    public RentalTask(PendingIntent call, Context context, String type, Location vehicleLocation,
                      String plate, Boolean immediate) {
        super(call, context);
        this.type = type;
        this.vehicleLocation = vehicleLocation;
        this.plate = plate;
        this.immediate = immediate;
    }

    /**
     * Reads the rental with the given id.
     */
    public RentalTask(PendingIntent call, Context context, long rentalId) {
        super(call, context);
        this.rentalId = rentalId;
    }

    @Override
    public String getRequestPath() {
        return type != null ? "users/self/rentals" : "users/self/rentals/" + rentalId;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return type != null ? HttpMethod.POST : HttpMethod.GET;
    }

    @Override
    public String getBodyParameters() {
        if (type == null) {
            return null;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("plate", plate);
            body.put("latitude", vehicleLocation.getLatitude());
            body.put("longitude", vehicleLocation.getLongitude());
            body.put("accuracy", vehicleLocation.getAccuracy());
            body.put("immediate", immediate);
            return body.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected boolean hasToManageStato() {
        return false;
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), RentalDetail.class);
    }
}
