package com.landadex.enel.carsharing.validation;

import android.widget.TextView;

/**
 * A required field left empty or answered wrongly. The error is set on the field's TextView; with
 * no view (null) there is nothing to mark, so show and highlight do nothing.
 */
public class RequiredFieldError implements ValidationError {
    private final TextView view;
    private final String message;

    public RequiredFieldError(TextView view, String message) {
        this.view = view;
        this.message = message;
    }

    @Override
    public void show() {
        if (view != null) {
            view.setError(message);
            view.requestFocus();
        }
    }

    @Override
    public void highlight() {
        if (view != null) {
            view.setError(message);
        }
    }
}
