package com.landadex.enel.carsharing.service;

import android.content.Context;

import com.landadex.enel.carsharing.RequestExecutor;

/**
 * What every service holds: its context, the session manager and the executor of its last task.
 */
public abstract class BaseService {
    protected Context context;
    protected SessionManager sessionManager;
    protected RequestExecutor requestExecutor;

    public BaseService(Context context) {
        this.context = context;
        this.sessionManager = SessionManager.getInstance(context);
    }
}
