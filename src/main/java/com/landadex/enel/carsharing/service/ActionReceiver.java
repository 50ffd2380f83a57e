package com.landadex.enel.carsharing.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.R;

import java.util.Map;

/**
 * A result receiver whose replies go to onResponse (by default onSuccess) or onError, then always
 * onFinished, which hides the progress it was given. The default error path shows the dialog given
 * to the constructor (a generic one without), with the message of the error code found in
 * "message" when one is mapped.
 */
public class ActionReceiver extends ActionResultReceiver {
    private int titleRes;
    private int messageRes;
    private DialogInterface.OnClickListener positiveHandler;
    protected AlertHelper alertHelper;
    protected AlertHelper loader;

    public ActionReceiver() {
        this(R.string.alert_error_title, R.string.core_error_generic, null);
    }

    public ActionReceiver(int titleRes, int messageRes, DialogInterface.OnClickListener positiveHandler) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.positiveHandler = positiveHandler;
    }

    public void setAlertHelper(AlertHelper alertHelper) {
        this.alertHelper = alertHelper;
    }

    public void setLoader(AlertHelper loader) {
        this.loader = loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("message") || intent.hasExtra("route"))
            super.onReceive(context, intent);
        else
            onResponse(context, intent);
        onFinished();
    }

    /** The success path; by default onSuccess. */
    public void onResponse(Context context, Intent intent) {
        onSuccess(context, intent);
    }

    @Override
    public void onError(Context context, Intent intent) {
        AlertBuilder builder = new AlertBuilder(context);
        builder.setTitle(titleRes);
        String text = messageFor(context, intent.getStringExtra("message"), errorMessages);
        builder.setMessage(text != null ? text : context.getString(messageRes));
        builder.setPositiveButton(R.string.button_close, positiveHandler);
        builder.setCancelable(false);
        builder.show();
    }

    /** A reset reply. */
    @Override
    public void onRouteReset(Context context, Intent intent) {
        onReset();
    }

    public void onReset() {
    }

    /** Called after every reply. */
    public void onFinished() {
        if (alertHelper != null)
            alertHelper.dismiss();
        if (loader != null)
            loader.hide();
    }

    /** Ends the handling: progress hidden, receiver unregistered, then onFallback. */
    public void fallback(Context context) {
        onFinished();
        unregister(context);
        onFallback();
    }

    public void onFallback() {
    }

    /** The text of the first code of the map found in the message, or null. */
    static String messageFor(Context context, String message, Map<String, Integer> codes) {
        if (message != null && codes != null)
            for (Map.Entry<String, Integer> code : codes.entrySet())
                if (message.contains(code.getKey()))
                    return context.getString(code.getValue());
        return null;
    }
}
