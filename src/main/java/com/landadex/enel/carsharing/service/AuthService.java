/*
 * Logs the user in and out against the token server. login wraps the credentials in a LoginTask,
 * which asks the session manager for a token using the OAuth password grant, and runs it through a
 * RequestExecutor. logout starts a RevokeTokenTask with the current tokens, then resets the
 * saved-credential flags, removes the stored rental and booking keys and unregisters from GCM. The
 * session itself is cleared later by LogoutCallback, once the revoke call reports success or
 * error.
 */
package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.RequestExecutor;
import com.landadex.enel.carsharing.gcm.GcmRegistrar;
import com.landadex.enel.carsharing.task.PostRequestTask;
import com.landadex.enel.carsharing.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthService extends BaseService {

	protected static AuthService instance = null;

	public AuthService(Context context) {
		super(context);
	}

	/**
	 * Creates the shared instance lazily on the first call. The context passed then is kept, and
	 * contexts passed on later calls are ignored.
	 */
	public static AuthService getInstance(Context context) {
		if (instance == null) {
			instance = new AuthService(context);
		}
		return instance;
	}


	public void login(String username, String password, PendingIntent call) {
		LoginTask authTask = new LoginTask(username, password, call, context);
		// Login goes through executeLogin, while the other services call execute.
		new RequestExecutor(context).executeLogin(authTask);
	}


	/**
	 * Any exception in these steps is caught and logged, and the steps after it are skipped. For
	 * example, a failure while building the revoke task leaves the stored keys and the GCM
	 * registration in place.
	 */
	public void logout() {
		try {
			// The callback clears the session on both outcomes, so the user ends up logged out
			// locally even if revoking fails.
			PendingIntent logoutCall = new LogoutCallback().createPendingIntent(context);
			// The tokens are read here while the session still holds them. Clearing the session is
			// left to LogoutCallback so that it happens after the request, not before it.
			RevokeTokenTask revokeTokenTask = new RevokeTokenTask(
					sessionManager.getAccessToken(), sessionManager.getRefreshToken(), logoutCall, context);
			revokeTokenTask.execute(logoutCall);
			AppState appState = AppState.getInstance(context.getApplicationContext());
			appState.setAskToSaveCredentials(true);
			appState.setRememberCredentials(false);
			SharedPreferences settings = context.getSharedPreferences(
					context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("idRental");
			editor.remove("statoNoleggio");
			editor.remove("idBooking");
			editor.remove("idNoleggioRecovery");
			// commit writes synchronously, so the removed keys are gone before GCM unregistration
			// starts.
			editor.commit();
			GcmRegistrar.getInstance(context.getApplicationContext()).unregister();
		} catch (Exception e) {   Logger.error("***", e.getMessage());}
	}

	public class LoginTask extends PostRequestTask {

		private final String username;
		private final String password;

		public LoginTask(String username, String password, PendingIntent call, Context context) {
			super(call, context);
			this.username = username;
			this.password = password;
		}

		@Override
		public String getRequestPath() {
			// Empty because makeRequest below uses the session manager's token request instead of
			// a request path.
			return "";
		}

		@Override
		public Map<String, String> getRequestParameters() {
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put("username", username);
			requestParameters.put("password", password);
			requestParameters.put("grant_type", "password");
			return requestParameters;
		}

		@Override
		protected JSONObject makeRequest() throws Exception {
			// Sends the username, password and grant_type map built by getRequestParameters.
			return sessionManager.requestToken(getRequestParameters());
		}

		@Override
		protected void onCancelled() {
			if (requestExecutor != null) {
				requestExecutor.cancel();
			}
		}

		@Override
		public Serializable decodeResponse(JSONObject response) {
			// No payload is decoded for the login result.
			return null;
		}

		@Override
		public String getBodyParameters() {
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put("username", username);
			requestParameters.put("password", password);
			requestParameters.put("grant_type", "password");
			return requestParameters.toString();
		}

	}

	public class RevokeTokenTask extends PostRequestTask {

		private final String accessToken;
		private final String refreshToken;

		public RevokeTokenTask(String accessToken, String refreshToken, PendingIntent call, Context context) {
			super(call, context);
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
		}

		@Override
		public String getRequestPath() {
			return "oauth/revoke";
		}

		@Override
		public Map<String, String> getRequestParameters() {
			return null;
		}

		@Override
		protected JSONObject makeRequest() throws Exception {
			// Posts the JSON body from getBodyParameters to oauth/revoke. getRequestParameters
			// returns null because the tokens travel only in the body.
			return sessionManager.post(getRequestPath(), getBodyParameters());
		}

		@Override
		protected void onCancelled() {
			if (requestExecutor != null) {
				requestExecutor.cancel();
			}
		}

		@Override
		public Serializable decodeResponse(JSONObject response) {
			return null;
		}

		@Override
		public String getBodyParameters() {
			Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put("refresh_token", refreshToken);
			requestParameters.put("access_token", accessToken);
			// For example, access token "a1" and refresh token "r1" give a JSON object with
			// access_token a1 and refresh_token r1.
			return new JSONObject(requestParameters).toString();
		}
	}

	private class LogoutCallback extends ActionResultReceiver {

		@Override
		public void onSuccess(Context context, Intent intent) {
			Logger.debug("***", "LOGOUT DONE");
			// Runs after a successful revoke. onError below does the same, so local logout never
			// depends on the server's answer.
			sessionManager.clearSession();
		}

		@Override
		public void onError(Context context, Intent intent) {
			Logger.debug("***","LOGOUT ERROR");
			sessionManager.clearSession();
		}

	}

}
