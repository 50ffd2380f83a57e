/*
 * Shows a waiting screen that back cannot close and that ends itself after a timeout. The
 * launching intent supplies the timeout in milliseconds, an optional forward intent and whether to
 * show the lower text. A one-shot Timer fires TimeoutTask, which starts the forward intent if one
 * is present and finishes the screen. onDestroy cancels the timer.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Finestra di attesa, visualizza il timer di attesa.
 */
public class WaitActivity extends BaseActivity {

    private Timer timer;
    private long timeoutMillis;
    private Intent forwardIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        // Defaults to 30000 ms when the extra is missing.
        timeoutMillis = getIntent().getLongExtra("timeout", TimeUnit.SECONDS.toMillis(30));
        forwardIntent = getIntent().getParcelableExtra("forwardIntent");

        TextView upperTextContainer = (TextView) findViewById(R.id.wait_upper_text);
        // Seconds come from integer division; for example, 30000 ms shows 30 and 45500 ms shows
        // 45.
        upperTextContainer.setText(String.format(getResources().getString(R.string.wait_upper_text),
                timeoutMillis / 1000));

        TextView lowerTextContainer = (TextView) findViewById(R.id.wait_lower_text);
        if (getIntent().getBooleanExtra("showLowerText", true)) {
            lowerTextContainer.setText(Html.fromHtml(getResources().getString(
                    R.string.wait_lower_text)));
        } else {
            // INVISIBLE keeps the view's space in the layout.
            lowerTextContainer.setVisibility(View.INVISIBLE);
        }
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        // Runs once after timeoutMillis and is not repeated.
        timer.schedule(new TimeoutTask(), timeoutMillis);
    }

    private void forwardOrFinish() {
        if (forwardIntent != null) {
            startActivity(forwardIntent);
        }
        // The screen finishes even when there is no forward intent.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending timeout from forwarding after the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected String getScreenName() {
        return "DO_NOT_TRACK_SCREEN";
    }

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            forwardOrFinish();
        }
    }

    /**
     * Not calling super keeps back from closing the screen; it only shows a toast.
     */
    @Override
    public void onBackPressed() {
        Toast toast = Toast.makeText(this,
                R.string.cannot_cancel,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
