/*
 * Account screen whose title is set before its layout. Its payment button opens
 * PaymentSettingsActivity on top of it, so Back from there returns here.
 */
package com.landadex.enel.carsharing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.landadex.enel.carsharing.R;

/**
 * The map menu's account screen. It leads to the payment method.
 */
public class AccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_title);
        setContentView(R.layout.activity_account);
        findViewById(R.id.account_payment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are passed, so the payment screen starts without data from this one.
                startActivity(new Intent(AccountActivity.this, PaymentSettingsActivity.class));
            }
        });
    }
}
