package com.landadex.enel.carsharing.fragments;

import com.landadex.enel.carsharing.validation.ValidationError;

import java.util.List;

/**
 * Implemented by the activity that hosts the registration steps. A step reports its current
 * errors after every change; an empty list means the step is complete.
 */
public interface OnFormChangeListener {

    void onFormChanged(List<ValidationError> errors);
}
