package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.SearchBooking;
import com.landadex.enel.carsharing.model.SearchSolutionCriteria;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Asks the server for the booking solutions that fit the criteria. The reply's "data" is a
 * SearchBooking holding the exact solutions or, failing those, the alternatives.
 */
public class SearchBookingTask extends PostRequestTask {

    private final SearchSolutionCriteria criteria;

    public SearchBookingTask(PendingIntent call, Context context, SearchSolutionCriteria criteria) {
        super(call, context);
        this.criteria = criteria;
    }

    @Override
    public String getRequestPath() {
        return "users/self/bookings/search";
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    /**
     * The criteria travel as their own JSON form.
     */
    @Override
    public String getBodyParameters() {
        return new Gson().toJson(criteria);
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return new Gson().fromJson(response.toString(), SearchBooking.class);
    }
}
