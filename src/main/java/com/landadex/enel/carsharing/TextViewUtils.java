package com.landadex.enel.carsharing;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Helpers for links inside TextViews.
 */
public class TextViewUtils {

    /**
     * Makes the first occurrence of phrase in the view's current text clickable, in the given
     * colour. Nothing changes when the text does not contain the phrase.
     */
    public static void addClickableText(TextView view, String phrase, final int color,
            final View.OnClickListener listener) {
        SpannableString text = new SpannableString(view.getText());
        int start = text.toString().indexOf(phrase);
        if (start < 0) {
            return;
        }
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(color);
            }
        }, start, start + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Colours the links of the view's text.
     */
    public void setLinkColor(TextView view, int color) {
        view.setLinkTextColor(color);
    }
}
