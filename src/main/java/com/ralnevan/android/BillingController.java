package com.ralnevan.android;

import android.app.Activity;

/**
 * A billing controller that the region controller creates and hands the activity at initialize.
 */
public interface BillingController {
    /**
     * Takes the activity that the region controller was initialized with.
     */
    void initialize(Activity activity);
}
