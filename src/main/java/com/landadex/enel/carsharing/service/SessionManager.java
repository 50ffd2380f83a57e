package com.landadex.enel.carsharing.service;

import android.content.Context;

import com.landadex.enel.carsharing.request.ApiClient;
import com.landadex.enel.carsharing.request.HttpMethod;

import java.util.Map;

import org.json.JSONObject;

/**
 * The way services and tasks reach ApiClient and its session.
 */
public class SessionManager {
    private static SessionManager instance = null;
    private Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    private ApiClient apiClient() {
        return ApiClient.getInstance(context);
    }

    public String getAccessToken() {
        return apiClient().getAccessToken();
    }

    public String getRefreshToken() {
        return apiClient().getRefreshToken();
    }

    /**
     * Password grant: the token response, or the error JSON with httpErrorCode.
     */
    public JSONObject requestToken(Map<String, String> params) throws Exception {
        return apiClient().login(params);
    }

    /**
     * POST to a path relative to the base URL, without the session.
     */
    public JSONObject post(String path, String body) throws Exception {
        return apiClient().post(path, body);
    }

    /**
     * An authenticated call to a path relative to the api path.
     */
    public JSONObject callApi(HttpMethod method, String path, String body, Map<String, String> params) throws Exception {
        return apiClient().callApi(method, path, body, params);
    }

    public void clearSession() {
        apiClient().logout();
    }
}
