/*
 * Shows a two-button dialog asking the user to set up a payment method. The title and message come
 * from static fields that setTitleAndMessage fills, so they are shared by every call and stay set
 * until they are replaced. Confirm opens the payment settings screen, and cancel leads back to the
 * drawer screen.
 */
package com.landadex.enel.carsharing.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.activity.PaymentSettingsActivity;

public class AlertDialogUtils {

    /**
     * These fields are process-wide and stay null until setTitleAndMessage is first called.
     */
    private static String title;
    private static String message;

    /**
     * Shows a dialog alert, asking user to set up a payment method (Payment Method Setting)
     *
     * @param ctx Context used to show the dialog and start activities
     */
    public static void showPaymentDialog(final Context ctx) {
        final AlertBuilder builder = new AlertBuilder(ctx);
        final Resources res = ctx.getResources();

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(res.getString(R.string.alert_paymentMethod_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent i = new Intent(ctx, PaymentSettingsActivity.class);
                        ctx.startActivity(i);
                    }
                }
        ).setNegativeButton(res.getString(R.string.alert_paymentMethod_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Cancel only navigates when the context's simple class name is not
                        // DrawerActivity. Because the check compares names, a subclass of
                        // DrawerActivity with a different name would still start a new
                        // DrawerActivity.
                        if (ctx.getClass() != null && !ctx.getClass().getSimpleName().equals("DrawerActivity")) {
                            Intent i = new Intent(ctx, DrawerActivity.class);
                            // CLEAR_TASK together with NEW_TASK removes the existing task, so
                            // pressing back does not return to the screen that showed the dialog.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ctx.startActivity(i);
                        }
                    }
                }
        ).show();
    }

    public static void setTitleAndMessage(String title, String message){
        AlertDialogUtils.title = title;
        AlertDialogUtils.message = message;
    }
}
