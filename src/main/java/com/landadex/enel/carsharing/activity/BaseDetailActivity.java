package com.landadex.enel.carsharing.activity;

/**
 * The base of the detail screens. It adds nothing to BaseActivity: subclasses supply their screen
 * name and their own content.
 */
public abstract class BaseDetailActivity extends BaseActivity {
}
