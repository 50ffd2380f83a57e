/*
 * Builds, sends and decodes the HTTP calls of the request strategies. Each verb helper appends the
 * query parameters to the URL and hands the request to send. send sets the Accept and
 * Authorization headers, attaches a body only to methods that can carry one, runs the call on the
 * given client and turns the reply into a JSONObject. Subclasses pick the verb; of the helpers,
 * only post lets the caller choose a form body and client authentication.
 */
package com.landadex.enel.carsharing.request;

import android.util.Base64;

import com.landadex.enel.carsharing.UserSession;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The HTTP helpers of the strategies. Answers are JSON objects; a 401 throws
 * AuthenticationException, and any other error status returns the error JSON with "httpErrorCode"
 * added.
 */
abstract class RequestHandler implements RequestStrategy {
    /** The OAuth client this app signs in as, sent with Basic authentication on token calls. */
    static final String CLIENT_ID = "carsharing-android";
    static final String CLIENT_SECRET = "";

    protected JSONObject get(HttpClient client, String url, List<NameValuePair> params, UserSession session) throws Exception {
        return send(client, new HttpGet(withParams(url, params)), null, session, false, false);
    }

    /**
     * @param formBody   the body is form-urlencoded instead of JSON
     * @param clientAuth the client credentials are sent instead of the session's bearer token
     */
    protected JSONObject post(HttpClient client, String url, String body, List<NameValuePair> params, UserSession session,
                              boolean formBody, boolean clientAuth) throws Exception {
        return send(client, new HttpPost(withParams(url, params)), body, session, formBody, clientAuth);
    }

    protected JSONObject put(HttpClient client, String url, String body, List<NameValuePair> params, UserSession session) throws Exception {
        return send(client, new HttpPut(withParams(url, params)), body, session, false, false);
    }

    protected JSONObject delete(HttpClient client, String url, String body, List<NameValuePair> params, UserSession session) throws Exception {
        // A custom entity-enclosing request that reports DELETE, so that send attaches the body,
        // which it does only for entity-enclosing requests.
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        request.setURI(java.net.URI.create(withParams(url, params)));
        return send(client, request, body, session, false, false);
    }

    private static String withParams(String url, List<NameValuePair> params) {
        if (params == null || params.isEmpty())
            return url;
        return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
    }

    private static JSONObject send(HttpClient client, HttpRequestBase request, String body, UserSession session,
                                   boolean formBody, boolean clientAuth) throws Exception {
        request.setHeader("Accept", "application/json");
        // Client credentials win over the session; the bearer header is set only when there is
        // both a session and an access token, otherwise no Authorization header is sent.
        if (clientAuth)
            request.setHeader("Authorization", "Basic " + Base64.encodeToString(
                    (CLIENT_ID + ":" + CLIENT_SECRET).getBytes("UTF-8"), Base64.NO_WRAP));
        else if (session != null && session.getAccessToken() != null)
            request.setHeader("Authorization", "Bearer " + session.getAccessToken());
        // A body given to a GET is silently dropped, since HttpGet is not entity-enclosing; a null
        // body sends no entity at all.
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType(formBody ? "application/x-www-form-urlencoded" : "application/json; charset=UTF-8");
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        // A reply without an entity reads as empty text.
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        // A 401 is thrown before any parsing, so its body may be anything; the raw text becomes
        // the exception message.
        if (status == HttpStatus.SC_UNAUTHORIZED)
            throw new AuthenticationException(text);
        // Text that is not a JSON object (empty, an array, plain text) yields an empty object, so
        // error statuses still carry httpErrorCode; text starting with "{" that is malformed
        // throws JSONException.
        JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        // Example: a 404 with {"error":"x"} returns {"error":"x","httpErrorCode":404}; 3xx replies
        // are marked too, while 2xx replies come back untouched.
        if (status >= 300)
            json.put("httpErrorCode", status);
        return json;
    }
}
