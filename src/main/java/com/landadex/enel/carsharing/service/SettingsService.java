/*
 * Reads and writes the user's Android platform settings and reads the user's current state.
 * fetchSettings and fetchUserState run GET tasks through a new RequestExecutor stored on the
 * service, while sendAppVersion and updatePushId call doExecute on an authenticated PUT task
 * directly. Three tasks share the path users/self/platforms/ANDROID/settings: SettingsTask reads
 * it, AppVersionTask writes the app version to it and PushIdTask writes the push id to it.
 * UserStateTask reads users/self/state into a map of rental, booking and server time values, and
 * writes the app version fields of the reply into the shared AppState when both are present.
 */
package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.RequestExecutor;
import com.landadex.enel.carsharing.request.HttpMethod;
import com.landadex.enel.carsharing.task.AuthenticatedRequestTask;
import com.landadex.enel.carsharing.task.GetRequestTask;
import com.landadex.enel.carsharing.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService extends BaseService {

    protected static SettingsService instance = null;

    public SettingsService(Context context) {
        super(context);
    }

    /**
     * Creates the shared instance lazily. The first caller's context is kept for every later
     * caller.
     */
    public static SettingsService getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsService(context);
        }
        return instance;
    }

    public void fetchUserState(PendingIntent call) {
        UserStateTask settingsTask = new UserStateTask(call, context);
        Logger.debug("CarSharing", settingsTask.toString());
        // Replaces the executor stored on the service, as fetchSettings also does, so the field
        // holds only the most recent GET.
        requestExecutor = new RequestExecutor(context);
        requestExecutor.execute(settingsTask);
    }

    public void updatePushId(String pushNotificationId, PendingIntent call) {
        PushIdTask settingsTask = new PushIdTask(pushNotificationId, call, context);
        Logger.debug("CarSharing", settingsTask.toString());
        // Runs through the task's own doExecute, without a RequestExecutor; sendAppVersion below
        // does the same.
        settingsTask.doExecute();
    }
    
    public void fetchSettings(PendingIntent call) {
        SettingsTask settingsTask = new SettingsTask(call, context);
        Logger.debug("CarSharing", settingsTask.toString());
        requestExecutor = new RequestExecutor(context);
        requestExecutor.execute(settingsTask);
    }

    public void sendAppVersion(PendingIntent call) {
        AppVersionTask settingsTask = new AppVersionTask(call, context);
        settingsTask.doExecute();
    }
    
    public class SettingsTask extends GetRequestTask {

        public SettingsTask(PendingIntent call, Context context) {
            super(call, context);
        }

        @Override
        public String getRequestPath() {
            return "users/self/platforms/ANDROID/settings";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            Map<String, Object> settings = new HashMap<String, Object>();
            try {
                // Keys are read in order, and a missing or mistyped value stops decoding at that
                // key. For example, if repeatTour is absent, the map still holds passwordModified
                // and mobilePushNotificationId, the error is logged and the partial map is
                // returned.
                settings.put("passwordModified", response.getBoolean("passwordModified"));
                settings.put("mobilePushNotificationId", response.getString("mobilePushNotificationId"));
                settings.put("repeatTour", response.getBoolean("repeatTour"));
            } catch (JSONException e) {
                Logger.error("***", e.getMessage());
            } catch (ClassCastException e) {
                Logger.error("***", e.getMessage());
            }
            return (Serializable) settings;
        }
    }

    public class AppVersionTask extends AuthenticatedRequestTask {

        public AppVersionTask(PendingIntent call, Context context) {
            super(call, context);
        }

        @Override
        public String getRequestPath() {
            // Same path as SettingsTask. The PUT from getHttpMethod and the JSON body make this a
            // write instead of a read.
            return "users/self/platforms/ANDROID/settings";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return new HashMap<String, String>();
        }

        @Override
        public void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            // Returns an empty map instead of null, so this task yields a result object even
            // though nothing is read from the reply.
            return new HashMap<String, Object>();
        }

        @Override
        protected boolean hasToManageStato() {
            return false;
        }

        @Override
        protected HttpMethod getHttpMethod() {
            return HttpMethod.PUT;
        }

        @Override
        public String getBodyParameters() {
            JSONObject appVersion = new JSONObject();
            // If the package lookup throws, the error is logged and the body holds whatever was
            // put so far. The appVersion put comes first, so a failed lookup sends an empty JSON
            // object.
            try {
            	// Joins versionName and versionCode with a dot. For example, "2.1" and 15 give
            	// "2.1.15". getPackageInfo is called once for each part.
            	appVersion.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName +
            			                     "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                appVersion.put("platform", "ANDROID");
            } catch (Exception e) { Logger.error("***", e.getMessage());}
            return appVersion.toString();
        }
    }

    public class PushIdTask extends AuthenticatedRequestTask {

        private String pushNotificationId;

        public PushIdTask(String pushNotificationId, PendingIntent call, Context context) {
            super(call, context);
            this.pushNotificationId = pushNotificationId;
        }

        @Override
        public String getRequestPath() {
            return "users/self/platforms/ANDROID/settings";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return new HashMap<String, String>();
        }

        @Override
        public void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            Map<String, Object> settings = new HashMap<String, Object>();
            try {
                // Reads the push id back from the reply. If the key is missing, the error is
                // logged and an empty map is returned.
                settings.put("mobilePushNotificationId", response.getString("mobilePushNotificationId"));
            } catch (JSONException e) {
                Logger.error("***", e.getMessage());
            } catch (ClassCastException e) {
                Logger.error("***", e.getMessage());
            }
            return (Serializable) settings;
        }

        @Override
        protected boolean hasToManageStato() {
            return false;
        }

        @Override
        protected HttpMethod getHttpMethod() {
            return HttpMethod.PUT;
        }

        @Override
        public String getBodyParameters() {
            JSONObject pushIdObject = new JSONObject();
            try {
                // Pairs the id with platform ANDROID. For example, id "abc" gives
                // {"mobilePushNotificationId":"abc","platform":"ANDROID"}.
                pushIdObject.put("mobilePushNotificationId", pushNotificationId);
                pushIdObject.put("platform", "ANDROID");
            } catch (JSONException e) {Logger.error("***", e.getMessage());}
            return pushIdObject.toString();
        }
    }

    public class UserStateTask extends GetRequestTask {

    	/**
    	 * Kept so that decodeResponse can reach AppState with the context this task was given.
    	 */
    	Context context;
    	
        public UserStateTask(PendingIntent call, Context context) {
            super(call, context);
            this.context = context;
        }

        @Override
        public String getRequestPath() {
            return "users/self/state";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject resultReceiver) {
            Map<String, Object> userState = new HashMap<String, Object>();
            try {
                // An absent key makes get throw JSONException, which ends decoding at that key;
                // the JSONObject.NULL test skips a key that is present with a null value. For
                // example, {"idRental":null,"idBooking":42,"serverTime":"t"} gives a map with
                // idBooking 42 and serverTime t.
                if (resultReceiver.get("idRental") != null && resultReceiver.get("idRental") != JSONObject.NULL) { 
                    userState.put("idRental", resultReceiver.getLong("idRental"));
                }
                if (resultReceiver.get("idBooking") != null && resultReceiver.get("idBooking") != JSONObject.NULL) { 
                    userState.put("idBooking", resultReceiver.getLong("idBooking"));
                }
                if (resultReceiver.get("serverTime") != null && resultReceiver.get("serverTime") != JSONObject.NULL) { 
                    userState.put("serverTime", resultReceiver.getString("serverTime"));
                }
                // AppState is written only when lastAppVersion and lastAppVersionMandatory are
                // both present and non-null. If either key is absent, get throws, the error is
                // logged and the map built so far is returned.
                if (resultReceiver.get("lastAppVersion") != null && 
                	resultReceiver.get("lastAppVersionMandatory") != JSONObject.NULL &&
                	resultReceiver.get("lastAppVersionMandatory") != null &&
                    resultReceiver.get("lastAppVersion") != JSONObject.NULL) { 
                	
                	AppState.getInstance(context).setAuthenticated(resultReceiver.getBoolean("lastAppVersionMandatory"));
                	AppState.getInstance(context).setUsername(resultReceiver.getString("lastAppVersion"));
                }
            } catch (JSONException e) {
                Logger.error("***", e.getMessage());
            } catch (ClassCastException e) {
                Logger.error("***", e.getMessage());
            }
            return (Serializable) userState;
        }
    }

}
