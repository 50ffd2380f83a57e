package com.landadex.enel.carsharing.validation;

/**
 * A failed form rule, tied to the field it concerns.
 */
public interface ValidationError {

    /**
     * Shows the error message on its field and moves the focus there.
     */
    void show();

    /**
     * Marks the field with the error, leaving the focus where it is.
     */
    void highlight();
}
