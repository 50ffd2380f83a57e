// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), answering from a setting.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** ConnectionResult.SUCCESS */
    private static final int SUCCESS = 0;
    /** ConnectionResult.SERVICE_MISSING */
    private static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    /**
     * No Play services exist here: the system property "playservices.available" (default true) decides.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return Boolean.parseBoolean(System.getProperty("playservices.available", "true")) ? SUCCESS : SERVICE_MISSING;
    }

    /**
     * A missing, outdated, disabled or invalid installation can be put right by the user.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /**
     * A plain dialog telling the user that Play services are not usable.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
