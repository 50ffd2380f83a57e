package com.landadex.enel.carsharing.request;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.landadex.enel.carsharing.activity.LoginActivity;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.UserSession;
import com.landadex.enel.carsharing.util.Logger;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * All request methods share the httpClient field. Each method builds a new client and shuts it
 * down before returning.
 */
public class ApiClient {
    private Context context;
    private HttpClient httpClient;
    private UserSession session;
    private String baseUrl;
    private boolean loginInProgress = false;
    private static ApiClient instance = null;

    /**
     * @return Current user session
     */
    public UserSession getSession() {
        return session;
    }

    /**
     * Main ApiClient constructor
     *
     * @param context The application context
     */
    public ApiClient(Context context) {
        this.context = context;
        this.session = new UserSession(context);
        this.session.load();
        if ("prod".equalsIgnoreCase("prod"))
            this.baseUrl = System.getProperty("carsharing.baseUrl", "https://api.service.example/CSRoma3/");
        else
            this.baseUrl = "https://stage.service.example/CSRoma3/";
    }

    /**
     * @param context The application context
     * @return an instance of ApiClient with the application context
     */
    public static ApiClient getInstance(Context context){
        if(instance == null)
            instance = new ApiClient(context);

        return instance;
    }

    /**
     * @return base url for the server, without the /api path
     */
    public String getServerUrl() {
        // Picks the gateway URL only when baseUrl contains "dev" or "stage".
        return baseUrl.contains("dev") || baseUrl.contains("stage") ?
                "https://gateway.service.example/CarSharing/app/roma3.stage/" : "https://www.service.example/";
    }

    /**
     * @param params A Map<String, String> containing login info. You must supply 'username'
     *               and 'password' as non-null variables
     * @return the obtained token
     * @throws Exception all possible checked exceptions, like IOExceptions
     *                   and AuthenticationExceptions or if supplied parameters are not valid
     */
    public JSONObject login(Map<String, String> params) throws Exception {
        if (params == null || params.get("username") == null || params.get("password") == null)
            throw new IllegalArgumentException("Missing username or password in parameters");

        String body = "username=" + URLEncoder.encode(params.get("username"), "UTF-8") +
                "&password=" + URLEncoder.encode(params.get("password"), "UTF-8") +
                "&grant_type=password";

        // The flag is consumed by the next callApi, which resets it and marks the session as
        // requiring a token.
        loginInProgress = true;
        session.clear();

        return callApi(HttpMethod.POST, "", body, null);
    }

    public JSONObject get(String url) throws Exception {
        return requestQuietly(HttpMethod.GET, url, "", null);
    }


    /**
     * pUrl is used as given, without baseUrl. The "key" param is appended after the caller's
     * params, with no session.
     */
    public JSONObject getWithKey(String pUrl, String pBody, Map<String, String> pParams) throws Exception {
        this.httpClient = createHttpClient();
        Request request = new Request(pUrl, pBody, pParams);
        request.params.add(new BasicNameValuePair("key", AppState.getInstance(context).decryptKey()));

        try {
            return new RequestExecutor(httpClient, request).execute(HttpMethod.GET);
        } finally {
            closeConnections();
        }

    }


    /**
     * baseUrl is prefixed, no session is attached, and exceptions reach the caller.
     */
    public JSONObject sendRequest(HttpMethod method, String url, String body, Map<String, String> params) throws Exception {
        httpClient = createHttpClient();
        try {
            return new RequestExecutor(httpClient, new Request(baseUrl + url, body, params)).execute(method);
        } finally {
            closeConnections();
        }
    }

    /**
     * The url is used as given. Any failure is logged and returns null, and connections are always
     * shut down.
     */
    public JSONObject requestQuietly(HttpMethod method, String url, String body, Map<String, String> params) throws Exception {
        JSONObject result = null;
        httpClient = createHttpClient();
        try {
            result = new RequestExecutor(httpClient, new Request(url, body, params)).execute(method);
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        } finally {
            closeConnections();
        }
        return result;
    }


    /**
     * This call to server will try with a token refresh, or with fetching a token, depending on the
     * session state.
     *
     * @param method Supported HTTP Method (see HttpMethod enum)
     * @param url    The url we're fetching to, relative to the api path
     * @param body   HTTP request body as String
     * @param params HTTP request params
     * @return http request result
     * @throws Exception all possible exceptions of the request and of the token calls
     */
    public JSONObject callApi(HttpMethod method, String url, String body, Map<String, String> params) throws Exception {
        JSONObject result = null;
        httpClient = createHttpClient();
        if (loginInProgress) {
            session.setTokenRequired(true);
            loginInProgress = false;
        }
        try {
            // A blocked session returns null without any request, but the finally block still
            // closes connections.
            if (session.isBlocked()) {
                return result;
            }
            else {
                // This path returns the token response, not a service result, and makes no service
                // call.
                if (session.isTokenRequired())
                    // Case 1: Session first time login
                    result = fetchToken(body);
                else {
                    // Case 2: User is Logged In and has a token already, so refresh it
                    boolean tokenOK = true;
                    if (session.isTokenExpired())
                        tokenOK = refreshToken(body);
                    // When a refresh fails, the session has already been reset and null is
                    // returned without calling the service.
                    if (tokenOK) {
                        try {
                            // Case 3: Refresh performed well, try to call the service
                            result = new RequestExecutor(httpClient, new Request(baseUrl + "api/v1.0/" + url, body, params), session).execute(method);
                        } catch (AuthenticationException e) {
                            invalidateSession();
                            session.clear();
                            /*
                            * When we receive a 401 HTTP Status code, that means that we're not logged in
                            * so we start Login Activity
                            */
                            AppState appState = AppState.getInstance(context.getApplicationContext());
                            appState.setAskToSaveCredentials(true);
                            appState.setRememberCredentials(false);
                            Intent responseIntent = new Intent("LOGIN_RESPONSE");
                            AppState.getInstance(context).setRememberCredentials(false);

                            PendingIntent pendingResponseIntent = PendingIntent.getBroadcast(context, 0, responseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            // NEW_TASK is required because the context may be the application
                            // context rather than an Activity.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            loginIntent.putExtra("responseIntent", pendingResponseIntent);
                            context.startActivity(loginIntent);
                        }
                    }
                }
            }
        } finally {
            closeConnections();
        }


        return result;
    }

    /**
     * The url is relative to baseUrl, with no session. Failures are logged and return null.
     */
    public JSONObject post(String url, String body) throws Exception {
        JSONObject result = null;
        httpClient = createHttpClient();
        try {
            result = new RequestExecutor(httpClient, new Request(baseUrl + url, body, null))
                    .execute(HttpMethod.POST);
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        } finally {
            closeConnections();
        }
        return result;
    }


    /**
     * @param body request body as String
     * @return Fetched token object of OAuth
     * @throws Exception exception from the token request
     */
    private JSONObject fetchToken(String body) throws Exception {
        String url = baseUrl + "oauth/token";

        JSONObject tokenResponse = new RequestExecutor(httpClient, new Request(url, body, null))
                .execute(HttpMethod.GENERATE_TOKEN);

        // Only a response without httpErrorCode replaces the session. Error responses are still
        // returned so the caller can inspect them.
        if (!tokenResponse.has("httpErrorCode"))
            saveSession(tokenResponse);

        return tokenResponse;
    }

    /**
     * Refreshes the token; on failure the session is reset
     *
     * @param body request body as String
     * @return true if refresh performed right
     * @throws Exception exception from the refresh token request
     */
    private boolean refreshToken(String body) throws Exception {
        String url = baseUrl + "oauth/token";
        // The current session is passed so the request can use its refresh token.
        JSONObject tokenResponse = new RequestExecutor(httpClient, new Request(url, body, null), session)
                .execute(HttpMethod.REFRESH_TOKEN);


        boolean result;
        // The string check also catches an httpErrorCode nested below the top level.
        if (tokenResponse.has("httpErrorCode") || tokenResponse.has("outh2ErrorCode")
                || tokenResponse.toString().contains("httpErrorCode")) {
            clearSession();
            result = false;
        } else {
            saveSession(tokenResponse);
            result = true;
        }

        return result;
    }

    /**
     * Replaces the session with a new one and saves it, without setting tokenRequired.
     */
    private void clearSession() {
        session = new UserSession(context);
        session.save();
    }

    /**
     * Unlike clearSession, this marks the next callApi to fetch a new token.
     */
    private void invalidateSession() {
        session = new UserSession(context);
        session.setTokenRequired(true);
        session.save();
    }

    /**
     * @param tokenResponse JSONObject with token
     */
    private void saveSession(JSONObject tokenResponse) {
        // The token response builds a new session, which is saved right away.
        this.session = new UserSession(context, tokenResponse);
        this.session.save();
    }

    /**
     * @return true if a session is present
     */
    public boolean isLoggedIn() {
        return this.session.getAccessToken() != null;
    }


    /**
     * @return HttpClient connection thread-safe
     */
    @SuppressWarnings("deprecation")
    private HttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // Both connect and read timeouts are 30000 ms, which is 30 s.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        @SuppressWarnings("deprecation")
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }

    private void closeConnections() {
        // After shutdown, the client cannot be reused, so every call creates a new one first.
        if (httpClient != null && httpClient.getConnectionManager() != null)
            httpClient.getConnectionManager().shutdown();
    }

    public void logout() {
        session.clear();
    }

    public String getAccessToken() {
        return session.getAccessToken();
    }

    public String getRefreshToken() {
        return session.getRefreshToken();
    }


}
