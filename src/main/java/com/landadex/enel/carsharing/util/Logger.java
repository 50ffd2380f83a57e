/*
 * Static wrappers over android.util.Log that drop a message when logging is disabled or when the
 * tag or message is null.
 */
package com.landadex.enel.carsharing.util;

import android.util.Log;

public class Logger {
    private static Boolean enabled = true;
    private static Logger instance = null;

    public static void debug(String tag, String message) {
        // A null message is skipped silently, for example when an exception's getMessage() returns
        // null.
        if (tag == null || message == null || !Logger.enabled)
            return;

        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        if (tag == null || message == null || !Logger.enabled)
            return;

        Log.e(tag, message);
    }

}
