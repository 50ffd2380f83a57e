/*
 * Sends a Request as a PUT with a JSON body and query params, with the session's bearer token when
 * there is one.
 */
package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class PutRequest extends RequestHandler {

    @Override
    public JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception {
        return put(client, req.url, req.body, req.params, session);
    }

}
