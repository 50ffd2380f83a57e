package com.landadex.enel.carsharing;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The OAuth tokens of the signed-in user and their expiry, kept in their own preferences file.
 */
public class UserSession {
    private static final String PREFERENCES = "userSession";

    private Context context;
    private String accessToken;
    private String refreshToken;
    private long expiresAt;
    private boolean tokenRequired;

    /**
     * An empty session; load() reads the stored one.
     */
    public UserSession(Context context) {
        this.context = context;
    }

    /**
     * A session built from an OAuth token response (access_token, refresh_token, expires_in in
     * seconds).
     */
    public UserSession(Context context, JSONObject tokenResponse) {
        this(context);
        this.accessToken = tokenResponse.optString("access_token", null);
        this.refreshToken = tokenResponse.optString("refresh_token", null);
        this.expiresAt = System.currentTimeMillis() + tokenResponse.optLong("expires_in") * 1000L;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void load() {
        SharedPreferences preferences = preferences();
        accessToken = preferences.getString("accessToken", null);
        refreshToken = preferences.getString("refreshToken", null);
        expiresAt = preferences.getLong("expiresAt", 0);
        tokenRequired = preferences.getBoolean("tokenRequired", false);
    }

    public void save() {
        preferences().edit()
                .putString("accessToken", accessToken)
                .putString("refreshToken", refreshToken)
                .putLong("expiresAt", expiresAt)
                .putBoolean("tokenRequired", tokenRequired)
                .commit();
    }

    /**
     * Drops the tokens, here and in the stored session. The tokenRequired flag is kept.
     */
    public void clear() {
        accessToken = null;
        refreshToken = null;
        expiresAt = 0;
        save();
    }

    public void setTokenRequired(boolean tokenRequired) {
        this.tokenRequired = tokenRequired;
    }

    /**
     * True when the next authenticated call must fetch a token first.
     */
    public boolean isTokenRequired() {
        return tokenRequired;
    }

    public boolean isTokenExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    /**
     * Blocked: there is no token and none is to be fetched, so no call can be made.
     */
    public boolean isBlocked() {
        return accessToken == null && !tokenRequired;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
