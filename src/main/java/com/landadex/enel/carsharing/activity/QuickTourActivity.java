/*
 * Shows the string-array pages one at a time. The index starts at 0 and only grows, and showPage
 * updates both the text and the button label after each step.
 */
package com.landadex.enel.carsharing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;

/**
 * The quick tour of the app: one page at a time. Next moves on, and the last page's button closes
 * the tour.
 */
public class QuickTourActivity extends Activity {
    private String[] pages;
    private int page;
    private TextView pageText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.quick_tour_title);
        setContentView(R.layout.activity_quick_tour);
        pages = getResources().getStringArray(R.array.quick_tour_pages);
        pageText = (TextView) findViewById(R.id.quick_tour_page);
        nextButton = (Button) findViewById(R.id.quick_tour_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, taps move the index from 0 to 1 to 2. At page 2, 3 < 3 fails
                // and the tour finishes.
                if (page + 1 < pages.length) {
                    page++;
                    showPage();
                } else {
                    finish();
                }
            }
        });
        showPage();
    }

    private void showPage() {
        pageText.setText(pages[page]);
        // This is the same test as the click handler, so the close label appears exactly on the
        // page where the next tap finishes.
        nextButton.setText(page + 1 < pages.length ? R.string.quick_tour_next : R.string.button_close);
    }
}
