package com.landadex.enel.carsharing.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.Tracker;

/**
 * The base of the app's screens: the app state, a progress helper, and the screen tracked on every
 * resume unless its name is "DO_NOT_TRACK_SCREEN".
 */
public abstract class BaseActivity extends FragmentActivity {
    protected AppState appState;
    private AlertHelper alertHelper;

    /** The name the screen is tracked under. */
    protected abstract String getScreenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = AppState.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!"DO_NOT_TRACK_SCREEN".equals(getScreenName()))
            Tracker.getInstance().trackScreen(getScreenName());
    }

    public AlertHelper getAlertHelper() {
        if (alertHelper == null)
            alertHelper = new AlertHelper(this);
        return alertHelper;
    }
}
