/*
 * Builds the app's error and confirmation dialogs on AlertBuilder and supplies the click listeners
 * they use. The error dialogs have only a close button and cannot be cancelled. The confirmation
 * has OK and Cancel. callAssistanceListener first dismisses the dialog, then walks the dialog's
 * context back to its Activity, because CallAssistance needs an activity to start the dialer.
 */
package com.landadex.enel.carsharing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

/**
 * The app's ready-made dialogs and dialog actions.
 */
public class AlertDialogs {

    /** Closes the dialog and calls assistance from the activity that shows it. */
    public static DialogInterface.OnClickListener callAssistanceListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog's context can be a wrapper around the activity, so activityOf unwraps
                // it. If no activity is found, the call is skipped and the dialog is only closed.
                Activity activity = activityOf(((Dialog) dialog).getContext());
                if (activity != null)
                    CallAssistance.call(activity, activity);
            }
        };
    }

    /** Only closes the dialog. */
    public static DialogInterface.OnClickListener defaultError() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    /** The generic error dialog. */
    public static Dialog create(Context context, DialogInterface.OnClickListener listener) {
        return create(context, R.string.alert_error_title, R.string.core_error_generic, listener);
    }

    public static Dialog create(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        AlertBuilder builder = new AlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.button_close, listener);
        // Not cancelable, so Back or a tap outside cannot close it; only the close button, through
        // listener, ends it.
        builder.setCancelable(false);
        return builder.create();
    }

    /** Asks to confirm; the negative button only closes the dialog. */
    public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener positive, String message) {
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positive);
        // Cancel gets defaultError, which does nothing beyond dismissing.
        builder.setNegativeButton(android.R.string.cancel, defaultError());
        builder.show();
    }

    /**
     * Peels one ContextWrapper level per pass until an Activity turns up. A context that is
     * neither an Activity nor a wrapper ends the loop with null.
     */
    static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
