package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.model.Solution;
import com.landadex.enel.carsharing.request.HttpMethod;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Books the given solution. A null bookingId creates a new booking (POST); otherwise the existing
 * booking is moved to the solution's slot (PUT). The reply carries no data the app reads.
 */
public class CreateBookingTask extends PostRequestTask {

    private final Solution solution;
    private final Long bookingId;

    public CreateBookingTask(PendingIntent call, Context context, Solution solution, Long bookingId) {
        super(call, context);
        this.solution = solution;
        this.bookingId = bookingId;
    }

    @Override
    public String getRequestPath() {
        return bookingId == null ? "users/self/bookings" : "users/self/bookings/" + bookingId;
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return null;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return bookingId == null ? HttpMethod.POST : HttpMethod.PUT;
    }

    @Override
    public String getBodyParameters() {
        return new Gson().toJson(solution);
    }

    @Override
    public Serializable decodeResponse(JSONObject response) {
        return null;
    }
}
