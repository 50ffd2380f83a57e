package com.landadex.enel.carsharing;

import com.landadex.enel.carsharing.util.Logger;

/**
 * Records screens and events. No analytics service runs here, so they go to the log.
 */
public class Tracker {
    private static Tracker instance = null;

    public static Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void trackScreen(String screenName) {
        Logger.debug("Tracker", "screen " + screenName);
    }

    public void trackEvent(String category, String action) {
        Logger.debug("Tracker", "event " + category + " " + action);
    }

    public void track(String category, String action) {
        trackEvent(category, action);
    }
}
