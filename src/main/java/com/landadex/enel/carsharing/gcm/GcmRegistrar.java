package com.landadex.enel.carsharing.gcm;

import android.content.Context;

/**
 * The push registration of this device. No push service runs here, so only the locally kept
 * registration id exists.
 */
public class GcmRegistrar {
    private static GcmRegistrar instance = null;
    private Context context;

    private GcmRegistrar(Context context) {
        this.context = context;
    }

    public static GcmRegistrar getInstance(Context context) {
        if (instance == null) {
            instance = new GcmRegistrar(context);
        }
        return instance;
    }

    /** Drops the local registration. */
    public void unregister() {
        context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().remove("registrationId").commit();
    }
}
