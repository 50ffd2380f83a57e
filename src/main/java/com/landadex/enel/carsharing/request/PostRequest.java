/*
 * Sends a Request as a POST, with its params appended to the URL and its body sent as JSON,
 * through the shared send path.
 */
package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class PostRequest extends RequestHandler {

    /**
     * The session may be null, and then the call goes out with no Authorization header.
     */
    @Override
    public JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception {
        // A JSON body with the session's bearer token.
        return post(client, req.url, req.body, req.params, session, false, false);
    }

}
