package com.landadex.enel.carsharing.task;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

/**
 * Starts the pickup of the booked vehicle with its typed plate and the user's position. The reply
 * is the rental, a RentalDetail.
 */
public class InizioPickupTargaTask extends InizioPickupQrCodeTask {

    public InizioPickupTargaTask(String plate, Location location, PendingIntent call, Context context) {
        super("plate", plate, location, call, context);
    }
}
