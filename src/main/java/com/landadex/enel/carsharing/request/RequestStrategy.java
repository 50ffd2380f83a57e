package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * One way of sending a Request (see HttpMethod). The session is null for calls made without one.
 */
interface RequestStrategy {
    JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception;
}
