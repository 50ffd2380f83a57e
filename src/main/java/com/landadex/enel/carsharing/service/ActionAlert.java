/*
 * Shows an error dialog of a custom layout with two option buttons, and tracks the outcome of
 * every reply. onReceive first records an analytics event, then hands the intent to the inherited
 * dispatch. onError picks the dialog text from the error code maps, falling back to the
 * constructor's message. Both option buttons dismiss the dialog before calling their listener.
 */
package com.landadex.enel.carsharing.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;

import java.util.Map;

/**
 * A receiver whose default error path shows the two-option dialog of its layout (first option:
 * assistance or cancel; second: retry). Result codes of the reply ("OK" on success, the code found
 * in "message", else "KO") are tracked with the pairs of setResultMessages.
 */
public class ActionAlert extends ActionReceiver {
    private int layoutRes;
    private int titleRes;
    private int messageRes;
    private DialogInterface.OnClickListener firstOption;
    private DialogInterface.OnClickListener secondOption;
    /**
     * Error code to string resource; read only when errorMessages has no code found in the
     * message.
     */
    private Map<String, Integer> recoverableErrors;
    /**
     * Result code to the pair of arguments given to trackEvent; while null, nothing is tracked.
     */
    private Map<String, Pair<String, String>> resultMessages;

    public ActionAlert(int layoutRes, int titleRes, int messageRes, DialogInterface.OnClickListener firstOption,
                       DialogInterface.OnClickListener secondOption) {
        this.layoutRes = layoutRes;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.firstOption = firstOption;
        this.secondOption = secondOption;
    }

    public void setRecoverableErrors(Map<String, Integer> recoverableErrors) {
        this.recoverableErrors = recoverableErrors;
    }

    public void setResultMessages(Map<String, Pair<String, String>> resultMessages) {
        this.resultMessages = resultMessages;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Tracking runs before dispatch, so every reply is counted, a route reply without
        // "message" as "OK".
        trackResult(intent.getStringExtra("message"));
        super.onReceive(context, intent);
    }

    private void trackResult(String message) {
        if (resultMessages == null)
            return;
        // Example: with keys "OK" and "ERR_12", the message "ERR_12: denied" gives "ERR_12", and
        // "timeout" gives "KO"; with several matching codes, the last one met in the map's
        // iteration order wins.
        String result = message == null ? "OK" : "KO";
        for (String code : resultMessages.keySet())
            if (message != null && message.contains(code))
                result = code;
        Pair<String, String> event = resultMessages.get(result);
        if (event != null)
            Tracker.getInstance().trackEvent(event.first, event.second);
    }

    @Override
    public void onError(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // The general error map comes first, then recoverableErrors, then the constructor's fixed
        // message.
        String text = messageFor(context, message, errorMessages);
        if (text == null)
            text = messageFor(context, message, recoverableErrors);
        if (text == null)
            text = context.getString(messageRes);

        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        ((TextView) view.findViewById(R.id.alert_title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.alert_message)).setText(text);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        final AlertDialog dialog = new AlertBuilder(context).setView(view).setCancelable(false).create();
        // The first option reaches its listener as BUTTON_NEGATIVE and the second as
        // BUTTON_POSITIVE, so one listener shared by both can tell them apart.
        bind(view.findViewById(R.id.alert_first_option), dialog, firstOption, DialogInterface.BUTTON_NEGATIVE);
        bind(view.findViewById(R.id.alert_second_option), dialog, secondOption, DialogInterface.BUTTON_POSITIVE);
        dialog.show();
    }

    private static void bind(View button, final AlertDialog dialog, final DialogInterface.OnClickListener option,
                             final int which) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A null option only closes the dialog.
                if (option != null)
                    option.onClick(dialog, which);
            }
        });
    }
}
