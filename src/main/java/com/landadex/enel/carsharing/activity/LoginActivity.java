/*
 * Checks that both fields hold text, shows progress and passes the credentials to
 * AuthService.login with the PendingIntent of a single LoginReceiver, which handles the reply. The
 * receiver exists from construction, gets the alert helper in onCreate and is unregistered in
 * onDestroy. On success it answers the waiting request, if any, and restarts the app from the
 * splash in a fresh task.
 */
package com.landadex.enel.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.service.AuthService;
import com.landadex.enel.carsharing.util.Logger;

import java.util.Collections;

/**
 * Sign-in with username and password. On success the "responseIntent" extra (set when a 401 opened
 * this screen) is answered and the app starts again from the splash, which opens the map.
 */
public class LoginActivity extends BaseActivity {
    private EditText username;
    private EditText password;
    private LoginReceiver loginReceiver = new LoginReceiver();

    @Override
    protected String getScreenName() {
        return "login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        // The receiver is built as a field initializer, before the activity is created, so the
        // alert helper is handed to it here, after super.onCreate.
        loginReceiver.setAlertHelper(getAlertHelper());
    }

    @Override
    protected void onDestroy() {
        loginReceiver.unregister(this);
        super.onDestroy();
    }

    /** Opens registration (bound in activity_login). */
    public void onRegisterClick(View view) {
        startActivity(new Intent(this, RegistrationActivity.class));
    }

    /** An empty field is marked and nothing is sent. */
    private void signIn() {
        // Fields are checked in order and the loop returns on the first blank one, so with both
        // blank only the username is marked and focused. A field of only spaces counts as blank.
        for (EditText field : new EditText[] {username, password}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.core_login_required));
                field.requestFocus();
                return;
            }
        }
        getAlertHelper().showProgress();
        // The username is trimmed but the password is sent as typed, so spaces around it are kept.
        AuthService.getInstance(this).login(username.getText().toString().trim(), password.getText().toString(),
                loginReceiver.getPendingIntent(this));
    }

    /** A refused sign-in (invalid_grant) or an unreachable server shows its error and stays here. */
    private class LoginReceiver extends ActionReceiver {

        LoginReceiver() {
            super(R.string.alert_error_title, R.string.splash_dialog_startup_error, null);
            setErrorMessages(Collections.singletonMap("invalid_grant", R.string.core_login_failed));
        }

        @Override
        public void onSuccess(Context context, Intent intent) {
            // getIntent() is the activity's own intent, which has no responseIntent when the
            // screen was not opened for a 401.
            PendingIntent responseIntent = getIntent().getParcelableExtra("responseIntent");
            if (responseIntent != null) {
                try {
                    responseIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Logger.error("***", e.getMessage());
                }
            }
            Intent splash = new Intent(LoginActivity.this, SplashActivity.class);
            // Clearing the task, together with finish(), leaves nothing behind the splash, so Back
            // cannot return to the sign-in screen.
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splash);
            finish();
        }
    }
}
