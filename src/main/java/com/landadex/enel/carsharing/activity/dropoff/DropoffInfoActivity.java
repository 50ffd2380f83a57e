package com.landadex.enel.carsharing.activity.dropoff;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.BaseActivity;

/**
 * Tells how to leave the vehicle, then goes on to the plate confirmation with the position it was
 * given (lat, lon, accuracy).
 */
public class DropoffInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropoff_info);
    }

    @Override
    protected String getScreenName() {
        return "dropOffInfo";
    }

    public void onContinueClick(View view) {
        Intent intent = new Intent(this, DropoffTargaActivity.class);
        intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
        intent.putExtra("accuracy", getIntent().getFloatExtra("accuracy", 0));
        startActivity(intent);
        finish();
    }
}
