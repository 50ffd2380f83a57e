/*
 * Strategy behind HttpMethod.GET; it passes the url, params and session to the inherited get
 * helper and does not forward the request body.
 */
package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class GetRequest extends RequestHandler {

    @Override
    public JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception {
        return get(client, req.url, req.params, session);
    }

}
