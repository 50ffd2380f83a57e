package com.landadex.enel.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.service.ActionAlert;

import java.util.Map;

/**
 * The plate screen: the typed plate goes into code and plate, and confirming starts the request
 * through onStartPickup, which by default is onRetry. The replies come back to onTaskSuccess and
 * onTaskError, which by default hand them on to onRentalReceived and onFailure.
 */
public abstract class BaseCodeActivity extends BaseActivity {
    /** The typed plate, under both names. */
    protected String code;
    protected String plate;
    protected AlertHelper loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_code);
        loader = new AlertHelper(this);
        // The plate to type is the booked vehicle's.
        appState.setSelectedPlate(appState.getPlate());
    }

    public void onConfirmClick(View view) {
        code = ((EditText) findViewById(R.id.code_plate)).getText().toString().trim();
        plate = code;
        onStartPickup();
    }

    public void onStartPickup() {
        onRetry();
    }

    /**
     * Sends this screen's request.
     */
    public void onRetry() {
    }

    protected void onTaskSuccess(Intent intent) {
        onRentalReceived(intent);
    }

    protected void onTaskError(Intent intent) {
        onFailure(intent);
    }

    protected void onRentalReceived(Intent intent) {
    }

    protected void onFailure(Intent intent) {
    }

    /**
     * Builds the receiver of a request sent for action. An error shows the layoutRes dialog with
     * titleRes and the message errorMessages maps the server's code to (messageRes for other
     * codes), with firstOption and secondOption (retry); resultEvents, if given, maps outcome codes
     * to tracked (screen, event) pairs. The loader is hidden on either reply.
     */
    protected PendingIntent createPendingIntent(String action, int layoutRes, int titleRes, int messageRes,
            Map<String, Integer> errorMessages, Map<String, Pair<String, String>> resultEvents,
            DialogInterface.OnClickListener firstOption, DialogInterface.OnClickListener secondOption) {
        ActionAlert alert = new ActionAlert(layoutRes, titleRes, messageRes, firstOption, secondOption) {
            @Override
            public void onSuccess(Context context, Intent intent) {
                onTaskSuccess(intent);
            }

            @Override
            public void onError(Context context, Intent intent) {
                super.onError(context, intent);
                onTaskError(intent);
            }
        };
        alert.setErrorMessages(errorMessages);
        alert.setResultMessages(resultEvents);
        alert.setLoader(loader);
        return alert.createPendingIntent(this);
    }
}
