package com.landadex.enel.carsharing;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows and hides the progress indicator of a screen, and the generic error dialog.
 */
public class AlertHelper {
    private Context context;
    private ProgressDialog progress;

    public AlertHelper(Context context) {
        this.context = context;
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.core_progress_message));
            progress.setCancelable(false);
        }
        if (!progress.isShowing())
            progress.show();
    }

    public void dismissProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    public void show() {
        showProgress();
    }

    public void dismiss() {
        dismissProgress();
    }

    public void hide() {
        dismissProgress();
    }

    /** Hides the progress and shows the generic error dialog. */
    public void showError() {
        dismissProgress();
        AlertDialogs.create(context, AlertDialogs.defaultError()).show();
    }
}
