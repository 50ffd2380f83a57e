package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.request.HttpMethod;
import com.landadex.enel.carsharing.service.SessionManager;
import com.landadex.enel.carsharing.util.Logger;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

/**
 * The base of all request tasks. The request runs in the background; the answer is sent back
 * through the PendingIntent, with "data" = decodeResponse's result on success, or "message" = the
 * error text (the server's error JSON, which holds its code) on failure.
 */
public abstract class AuthenticatedRequestTask extends AsyncTask<PendingIntent, Void, Intent> {
    protected Context context;
    private PendingIntent call;

    public AuthenticatedRequestTask(PendingIntent call, Context context) {
        this.call = call;
        this.context = context;
    }

    /** The path relative to the api path. */
    public abstract String getRequestPath();

    public abstract Map<String, String> getRequestParameters();

    public abstract String getBodyParameters();

    public abstract Serializable decodeResponse(JSONObject response) throws Exception;

    protected abstract HttpMethod getHttpMethod();

    /** True when the decoded answer is the app state to feed to AppState. */
    protected abstract boolean hasToManageStato();

    protected JSONObject makeRequest() throws Exception {
        return SessionManager.getInstance(context).callApi(getHttpMethod(), getRequestPath(), getBodyParameters(),
                getRequestParameters());
    }

    /** Runs the task with the PendingIntent given to the constructor. */
    public void doExecute() {
        execute(call);
    }

    @Override
    protected Intent doInBackground(PendingIntent... calls) {
        if (calls.length > 0 && calls[0] != null)
            call = calls[0];
        Intent result = new Intent();
        try {
            JSONObject response = makeRequest();
            // A null answer means no request was made: the session is blocked or its refresh failed.
            if (response == null || response.has("httpErrorCode"))
                result.putExtra("message", response == null ? "NO_SESSION" : response.toString());
            else
                result.putExtra("data", decodeResponse(response));
        } catch (Exception e) {
            Logger.error("***", String.valueOf(e));
            result.putExtra("message", String.valueOf(e));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Intent result) {
        Serializable data = result.getSerializableExtra("data");
        if (hasToManageStato() && data instanceof Map)
            AppState.getInstance(context).notifyStatusChange((Map<String, Object>) data, getRequestPath());
        try {
            call.send(context, 0, result);
        } catch (PendingIntent.CanceledException e) {
            Logger.error("***", String.valueOf(e));
        }
    }
}
