/*
 * Shows the FAQ string resource passed through Html.fromHtml, so its markup becomes styled text in
 * the TextView. The title is set before the layout.
 */
package com.landadex.enel.carsharing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;

/**
 * The map menu's frequently asked questions.
 */
public class FaqActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.faq_title);
        setContentView(R.layout.activity_faq);
        ((TextView) findViewById(R.id.faq_text)).setText(Html.fromHtml(getString(R.string.faq_text)));
    }
}
