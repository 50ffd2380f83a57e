/*
 * Reports a minor issue on a rental. reportMinorIssue builds a MinorIssueTask and runs it through
 * a new RequestExecutor. The task posts the issue's own JSON form to a path built from the issue's
 * rental id, with an empty parameter map and no decoded result.
 */
package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.enel.carsharing.RequestExecutor;
import com.landadex.enel.carsharing.model.MinorIssue;
import com.landadex.enel.carsharing.task.PostRequestTask;
import com.landadex.enel.carsharing.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MinorIssueService extends BaseService {
    
    protected static MinorIssueService instance = null;

    public MinorIssueService(Context context) {
        super(context);
    }

    /**
     * Creates the shared instance lazily. The first caller's context is the one kept.
     */
    public static MinorIssueService getInstance(Context context) {
        if (instance == null) {
            instance = new MinorIssueService(context);
        }
        return instance;
    }

    public void reportMinorIssue(MinorIssue minorIssue, PendingIntent call) {
    	MinorIssueTask minorIssueTask = new MinorIssueTask(minorIssue, call, context);
    	new RequestExecutor(context).execute(minorIssueTask);
    }
    
    public class MinorIssueTask extends PostRequestTask {
    	
    	private MinorIssue minorIssue;
    	
    	public MinorIssueTask(MinorIssue minorIssue, PendingIntent call, Context context) {
            super(call, context);
            this.minorIssue = minorIssue;
        }

		@Override
		public String getRequestPath() {
			// For example, rental id 42 gives "users/self/rentals/42/minor_issues". The issue must
			// be non-null here, because its rental id is read directly.
			return "users/self/rentals/" + minorIssue.getRentalId() + "/minor_issues";
		}

		@Override
		public Map<String, String> getRequestParameters() {
			return new HashMap<String, String>();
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
			// Returns null when there is no issue. Otherwise it returns the same toJSONString
			// output that was just logged.
			String json = null;
			if (minorIssue != null) {
				Logger.debug("CarSharing", minorIssue.toJSONString());
				json = minorIssue.toJSONString();
			}
			return json;
		}
    }

}
