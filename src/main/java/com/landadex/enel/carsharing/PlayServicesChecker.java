package com.landadex.enel.carsharing;

import android.app.Activity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.landadex.enel.carsharing.util.Logger;

public class PlayServicesChecker {

    public static boolean isAvailable(Activity activity) {
        return checkPlayServices(activity);
    }

    /**
     * An error code of 0 counts as available. Any other code returns false: a dialog is shown when
     * isUserRecoverableError accepts the code, otherwise only a log line is written.
     */
    public static boolean checkPlayServices(Activity activity) {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        // query for Google Play services
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if ( errorCode != 0 ) {
            if ( GooglePlayServicesUtil.isUserRecoverableError(errorCode) ) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.debug("CarSharing", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
