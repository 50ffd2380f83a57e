package com.landadex.enel.carsharing.activity;

import android.os.Bundle;

import com.landadex.enel.carsharing.R;

/**
 * Tells the user where to set up a payment method.
 */
public class PaymentSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_settings);
    }

    @Override
    protected String getScreenName() {
        return "paymentSettings";
    }
}
