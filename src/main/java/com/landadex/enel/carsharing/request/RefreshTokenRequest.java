package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class RefreshTokenRequest extends RequestHandler {

    @Override
    public JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception {
        // The refresh_token grant with the session's refresh token; the caller's body is not sent.
        String body = "grant_type=refresh_token&refresh_token="
                + URLEncoder.encode(String.valueOf(session.getRefreshToken()), "UTF-8");
        return post(client, req.url, body, req.params, session, true, true);
    }

}
