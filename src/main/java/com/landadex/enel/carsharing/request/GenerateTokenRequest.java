/*
 * Strategy behind HttpMethod.GENERATE_TOKEN, which ApiClient.fetchToken uses; it posts the request
 * through the inherited post helper with both trailing flags set to true.
 */
package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

class GenerateTokenRequest extends RequestHandler {

    @Override
    public JSONObject execute(HttpClient client, Request req, UserSession session) throws Exception {
        return post(client, req.url, req.body, req.params, session, true, true);
    }

}
