package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Cancels the pickup of the given rental, proven by the vehicle's typed plate. The reply carries
 * nothing the app reads.
 */
public class AnnullaPickupTargaTask extends AnnullaPickupQrCodeTask {

    public AnnullaPickupTargaTask(String plate, Long rentalId, PendingIntent call, Context context) {
        super("plate", plate, rentalId, call, context);
    }
}
