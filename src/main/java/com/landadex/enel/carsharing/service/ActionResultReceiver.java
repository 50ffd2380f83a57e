package com.landadex.enel.carsharing.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the answer of a request through the PendingIntent it hands out, on an action of its own.
 * An answer with a "message" extra goes to onError, one with the "route" extra "READY" or "RESET"
 * to onRouteReady or onRouteReset, any other to onSuccess. The receiver stays registered until
 * unregister, which then calls onStopped.
 */
public abstract class ActionResultReceiver extends BroadcastReceiver {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String action = "com.landadex.enel.carsharing.RESULT_" + NEXT_ID.incrementAndGet();
    private Context registeredContext;
    protected Map<String, Integer> errorMessages;

    /**
     * Registers the receiver (once) and returns the PendingIntent that reaches it.
     */
    public PendingIntent register(Context context) {
        if (registeredContext == null) {
            context.registerReceiver(this, new IntentFilter(action));
            registeredContext = context;
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getPendingIntent(Context context) {
        return register(context);
    }

    public PendingIntent createPendingIntent(Context context) {
        return register(context);
    }

    public void unregister(Context context) {
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(this);
            registeredContext = null;
            onStopped();
        }
    }

    public boolean isRegistered() {
        return registeredContext != null;
    }

    /** Error code -> message string resource. */
    public void setErrorMessages(Map<String, Integer> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String route = intent.getStringExtra("route");
        if ("READY".equals(route))
            onRouteReady(context, intent);
        else if ("RESET".equals(route))
            onRouteReset(context, intent);
        else if (intent.hasExtra("message"))
            onError(context, intent);
        else
            onSuccess(context, intent);
    }

    public void onSuccess(Context context, Intent intent) {
    }

    public void onError(Context context, Intent intent) {
    }

    public void onRouteReady(Context context, Intent intent) {
    }

    public void onRouteReset(Context context, Intent intent) {
    }

    public void onStopped() {
    }
}
