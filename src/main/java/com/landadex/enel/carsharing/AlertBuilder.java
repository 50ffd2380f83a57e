package com.landadex.enel.carsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * An AlertDialog.Builder that also puts icons on the title and the buttons, can keep a single
 * button and can style the dialog as an error. A resource id of -1 means no icon.
 */
public class AlertBuilder extends AlertDialog.Builder {
    private int titleIcon = -1;
    private int positiveIcon = -1;
    private int negativeIcon = -1;
    private int neutralIcon = -1;
    private boolean singleButton;
    private boolean error;
    private boolean iconVisible = true;

    public AlertBuilder(Context context) {
        super(context);
    }

    /** Icons of the positive, negative and neutral buttons. */
    public AlertBuilder setButtonIcons(int positiveIcon, int negativeIcon, int neutralIcon) {
        this.positiveIcon = positiveIcon;
        this.negativeIcon = negativeIcon;
        this.neutralIcon = neutralIcon;
        return this;
    }

    /** Only the positive button is shown. */
    public AlertBuilder setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    /** Error style: the alert icon on the title unless another icon is set. */
    public AlertBuilder setError(boolean error) {
        this.error = error;
        return this;
    }

    /** Icons of the title, the positive button and the negative button. */
    public AlertBuilder setIcon(int titleIcon, int positiveIcon, int negativeIcon) {
        return setIconResource(titleIcon, positiveIcon, negativeIcon);
    }

    /** Icons of the title, the positive button and the negative button. */
    public AlertBuilder setIconResource(int titleIcon, int positiveIcon, int negativeIcon) {
        this.titleIcon = titleIcon;
        this.positiveIcon = positiveIcon;
        this.negativeIcon = negativeIcon;
        return this;
    }

    public AlertBuilder setIconVisible(Boolean iconVisible) {
        this.iconVisible = iconVisible;
        return this;
    }

    @Override
    public AlertDialog create() {
        int icon = titleIcon != -1 ? titleIcon : error ? android.R.drawable.ic_dialog_alert : -1;
        if (iconVisible && icon != -1)
            super.setIcon(icon);
        final AlertDialog dialog = super.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                decorate(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveIcon, false);
                decorate(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeIcon, singleButton);
                decorate(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), neutralIcon, singleButton);
            }
        });
        return dialog;
    }

    private static void decorate(Button button, int icon, boolean hide) {
        if (button == null)
            return;
        if (hide)
            button.setVisibility(Button.GONE);
        else if (icon != -1)
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }
}
