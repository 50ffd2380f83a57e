package com.landadex.enel.carsharing;

import android.app.Activity;

import com.google.android.gms.common.f;
import com.landadex.enel.carsharing.util.Logger;

public class PlayServicesChecker {

    public static boolean isAvailable(Activity activity) {
        boolean available = checkPlayServices(activity);
        return available;
    }

    /**
     * An error code of 0 counts as available. Any other code returns false: a dialog is shown when
     * f.b accepts the code, otherwise only a log line is written.
     */
    public static boolean checkPlayServices(Activity activity) {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        // query for Google Play services
        final int errorCode = f.a(activity.getApplicationContext());
        if ( errorCode != 0 ) {
            if ( f.b(errorCode) ) {
                f.a(errorCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.debug("CarSharing", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
