/*
 * Shows the road assistance screen. When its call button is pressed, it hands the call to
 * CallAssistance.call, passing this activity as both of its arguments, and the screen itself holds
 * no state.
 */
package com.landadex.enel.carsharing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.landadex.enel.carsharing.CallAssistance;
import com.landadex.enel.carsharing.R;

/**
 * The map menu's SOS: road assistance, reached by phone.
 */
public class RoadAssistanceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.road_assistance_title);
        setContentView(R.layout.activity_road_assistance);
        findViewById(R.id.road_assistance_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallAssistance.call(RoadAssistanceActivity.this, RoadAssistanceActivity.this);
            }
        });
    }
}
