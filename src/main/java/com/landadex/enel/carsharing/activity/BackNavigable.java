package com.landadex.enel.carsharing.activity;

/**
 * A screen part that handles Back itself; its host activity hands Back to it.
 */
public interface BackNavigable {
    void onBackPressed();
}
