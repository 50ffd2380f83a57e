/*
 * Remembers the last task it started so that cancel can stop it. Both execute and executeLogin
 * start the task through doExecute.
 */
package com.landadex.enel.carsharing;

import android.content.Context;

import com.landadex.enel.carsharing.task.AuthenticatedRequestTask;

/**
 * Runs a request task off the main thread and can cancel it.
 */
public class RequestExecutor {
    private Context context;
    private AuthenticatedRequestTask task;

    public RequestExecutor(Context context) {
        this.context = context;
    }

    public void execute(AuthenticatedRequestTask task) {
        this.task = task;
        task.doExecute();
    }

    public void executeLogin(AuthenticatedRequestTask task) {
        execute(task);
    }

    /**
     * Only the most recently executed task is cancelled; earlier tasks are no longer referenced
     * here.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }
}
