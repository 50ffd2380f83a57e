package com.landadex.enel.carsharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Calls the assistance service.
 */
public class CallAssistance {

    /**
     * Opens the dialer on the assistance number, read from context's resources; activity starts it.
     */
    public static void call(Context context, Activity activity) {
        Uri number = Uri.parse("tel:" + context.getString(R.string.assistance_phone_number));
        activity.startActivity(new Intent(Intent.ACTION_DIAL, number));
    }
}
