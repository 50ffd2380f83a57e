package com.landadex.enel.carsharing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;

/**
 * Shown when a rental has ended, for the rental given as "idNoleggioRec". Closing returns to the
 * map as a fresh task.
 */
public class FeedbackNoleggioActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_noleggio);
        long rentalId = getIntent().getLongExtra("idNoleggioRec", -1);
        ((TextView) findViewById(R.id.feedback_text)).setText(getString(R.string.feedback_text, rentalId));
    }

    @Override
    protected String getScreenName() {
        return "feedback";
    }

    public void onCloseClick(View view) {
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
