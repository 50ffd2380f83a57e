/*
 * Fetches unread notifications of one type and marks single notifications as read.
 * fetchNotifications runs a NotificationsTask through a new RequestExecutor that it stores on the
 * service, and the task turns the "data" array of the reply into a list of NotificationItem
 * objects with Gson. markAsRead starts a MarkNotificationReadTask directly, and that task sends a
 * PUT that sets isRead to true for one id. No getInstance is defined here, so callers build
 * instances with the constructor.
 */
package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.Gson;
import com.landadex.enel.carsharing.RequestExecutor;
import com.landadex.enel.carsharing.model.NotificationItem;
import com.landadex.enel.carsharing.task.AuthenticatedRequestTask;
import com.landadex.enel.carsharing.task.GetRequestTask;
import com.landadex.enel.carsharing.request.HttpMethod;
import com.landadex.enel.carsharing.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends BaseService {
    
    protected static NotificationService instance = null;

    public NotificationService(Context context) {
        super(context);
    }

    public void fetchNotifications(PendingIntent call, boolean pastDueBills) {
        NotificationsTask notificationsTask = new NotificationsTask(call, context, pastDueBills);
        Logger.debug("CarSharing", notificationsTask.toString());
        // Each call replaces the executor stored on the service, so the field refers to the latest
        // fetch only.
        requestExecutor = new RequestExecutor(context);
        requestExecutor.execute(notificationsTask);
    }
    
    public void markAsRead(PendingIntent call, long idNotification) {
    	MarkNotificationReadTask markNotificationReadTask = 
                new MarkNotificationReadTask(call, context, idNotification);
        Logger.debug("CarSharing", markNotificationReadTask.toString());
        // Started directly with execute, not through a RequestExecutor as fetchNotifications does.
        markNotificationReadTask.execute(call);
    }
    
    public class NotificationsTask extends GetRequestTask {

    	private boolean pastDueBills;

        public NotificationsTask(PendingIntent call, Context context, boolean pastDueBills) {
            super(call, context);
            this.pastDueBills = pastDueBills;
        }

        @Override
        public String getRequestPath() {
            String requestPath = null;
            // The filter is fixed in the path. true asks for unread PAST_DUE_BILL notifications
            // and false for unread INSOLVENT ones; getRequestParameters adds nothing.
            if (pastDueBills) {
            	requestPath = "users/self/notifications?query=type==PAST_DUE_BILL&isRead==false";
            } else {
            	requestPath = "users/self/notifications?query=type==INSOLVENT&isRead==false";
            }
            return requestPath;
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
            List<NotificationItem> notifiche = new ArrayList<NotificationItem>();
            JSONArray jsonArray;
            try {
                // A reply without "data" makes get throw JSONException, which is logged, and an
                // empty list is returned. If reading element i throws, the first i items are kept.
                jsonArray = (JSONArray) response.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                	Gson gson = new Gson();
                	notifiche.add(gson.fromJson(jsonArray.get(i).toString(), NotificationItem.class));
                } 
            } catch (JSONException e) { Logger.error("***", e.getMessage());}
            return (Serializable) notifiche;
        }
        
    }

    public class MarkNotificationReadTask extends AuthenticatedRequestTask {

    	long notificationId;
    	
        public MarkNotificationReadTask(PendingIntent call, Context context, long notificationId) {
            super(call, context);
            this.notificationId = notificationId;
        }

        @Override
        public String getRequestPath() {
            
             // For example, id 7 gives "users/self/notifications/7/isRead". The new value travels
             // in the body below.
             return "users/self/notifications/" + notificationId + "/isRead";
        }

        @Override
        public Map<String, String> getRequestParameters() {
            return null;
        }

        @Override
        protected boolean hasToManageStato() {
            return false;
        }

        @Override
        public void onCancelled() {
            if (requestExecutor != null) {
                requestExecutor.cancel();
            }
        }

        @Override
        public Serializable decodeResponse(JSONObject response) {
            return null;
        }

        @Override
        protected HttpMethod getHttpMethod() {
            return HttpMethod.PUT;
        }

        @Override
        public String getBodyParameters() {
            Map<String, Object> requestParameters = new HashMap<String, Object>();
            requestParameters.put("value", true);
            // The body is {"value":true}, sent with the PUT chosen by getHttpMethod.
            return new JSONObject(requestParameters).toString();
        }

    }

}
