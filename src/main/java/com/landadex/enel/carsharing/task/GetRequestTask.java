/*
 * Subclasses supply only the path, the parameters and the decoding; the method, the empty body and
 * the state handling are fixed here.
 */
package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

import com.landadex.enel.carsharing.request.HttpMethod;

/**
 * A GET without body; its answer is managed as app state.
 */
public abstract class GetRequestTask extends AuthenticatedRequestTask {

    public GetRequestTask(PendingIntent call, Context context) {
        super(call, context);
    }

    @Override
    public String getBodyParameters() {
        return null;
    }

    @Override
    protected HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected boolean hasToManageStato() {
        // Only a Map result is passed on to AppState; any other decoded type reaches the receiver
        // unchanged.
        return true;
    }
}
