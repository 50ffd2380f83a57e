package com.landadex.enel.carsharing;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a request once after a delay on the main thread. Each schedule replaces the pending run;
 * after stop nothing runs again.
 */
public class Poller {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable request;
    private boolean stopped;

    public Poller(Runnable request) {
        this.request = request;
    }

    public void schedule(long millis) {
        handler.removeCallbacks(request);
        if (!stopped) {
            handler.postDelayed(request, millis);
        }
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(request);
    }
}
