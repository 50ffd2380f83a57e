/*
 * Strategy behind HttpMethod.DELETE; it passes the request's url, body, params and session
 * unchanged to the inherited delete helper.
 */
package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class DeleteRequest extends RequestHandler {
    @Override
    public JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception {
        return delete(client, req.url, req.body, req.params, session);
    }
}
