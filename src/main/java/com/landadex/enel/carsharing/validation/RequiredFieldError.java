package com.landadex.enel.carsharing.validation;

import android.widget.TextView;

/**
 * A required field left empty or answered wrongly. The error is set on the field's TextView.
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
        view.setError(message);
        view.requestFocus();
    }

    @Override
    public void highlight() {
        view.setError(message);
    }
}
