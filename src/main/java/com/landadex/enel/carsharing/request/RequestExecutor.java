/*
 * Binds an HttpClient, a Request and an optional UserSession, then runs them through the strategy
 * that an HttpMethod constant carries. ApiClient builds a new executor for each call.
 */
package com.landadex.enel.carsharing.request;

import com.landadex.enel.carsharing.UserSession;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * Wrapper for http strategies to execute an HTTP request
 */
class RequestExecutor {

    private HttpClient httpClient;
    private Request request;
    private UserSession session;

    RequestExecutor(HttpClient httpClient, Request request, UserSession session) {
        this.httpClient = httpClient;
        this.request = request;
        this.session = session;
    }

    /**
     * Without a session, the strategy receives null, as happens for token generation and the plain
     * get and post calls.
     */
    RequestExecutor(HttpClient httpClient, Request request) {
        this(httpClient, request, null);
    }

    public JSONObject execute(RequestStrategy strategy) throws Exception {
        return strategy.execute(httpClient, request, session);
    }

    /**
     * Uses the strategy stored in the enum constant; for example, REFRESH_TOKEN runs
     * RefreshTokenRequest.
     */
    public JSONObject execute(HttpMethod method) throws Exception {
        return execute(method.handler);
    }

}
