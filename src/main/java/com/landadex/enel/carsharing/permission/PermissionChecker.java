package com.landadex.enel.carsharing.permission;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission check used by the map screen. The result is PERMISSION_GRANTED (0) or
 * PERMISSION_DENIED (-1).
 */
public class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
