package com.landadex.enel.carsharing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.landadex.enel.carsharing.PlayServicesChecker;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.service.SessionManager;
import com.landadex.enel.carsharing.service.SettingsService;
import com.landadex.enel.carsharing.task.AppContextTask;

/**
 * The launcher. Without a session it opens the sign-in screen; with one it fetches the user state,
 * then the app context, then opens the map.
 */
public class SplashActivity extends BaseActivity {
    private StartReceiver stateReceiver = new StartReceiver();
    private StartReceiver contextReceiver = new StartReceiver();

    @Override
    protected String getScreenName() {
        return "splash";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The map needs Play services: without them the checker's dialog stays and nothing opens.
        if (!PlayServicesChecker.isAvailable(this))
            return;
        if (SessionManager.getInstance(this).getAccessToken() == null)
            open(LoginActivity.class);
        else
            SettingsService.getInstance(this).fetchUserState(stateReceiver.getPendingIntent(this));
    }

    @Override
    protected void onDestroy() {
        stateReceiver.unregister(this);
        contextReceiver.unregister(this);
        super.onDestroy();
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The user state reply starts the app context fetch, whose reply opens the map. On an error the
     * sign-in screen opens if the session has ended, else the startup error closes the app.
     */
    private class StartReceiver extends ActionReceiver {

        StartReceiver() {
            super(R.string.alert_error_title, R.string.splash_dialog_startup_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        @Override
        public void onSuccess(Context context, Intent intent) {
            if (this == stateReceiver)
                new AppContextTask(contextReceiver.getPendingIntent(SplashActivity.this), SplashActivity.this).doExecute();
            else
                open(DrawerActivity.class);
        }

        @Override
        public void onError(Context context, Intent intent) {
            if (SessionManager.getInstance(context).getAccessToken() == null)
                open(LoginActivity.class);
            else
                super.onError(context, intent);
        }
    }
}
