package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.enel.carsharing.request.HttpMethod;

/**
 * A POST with the JSON of getBodyParameters; its answer is managed as app state.
 */
public abstract class PostRequestTask extends AuthenticatedRequestTask {

    public PostRequestTask(PendingIntent call, Context context) {
        super(call, context);
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected boolean hasToManageStato() {
        return true;
    }
}
