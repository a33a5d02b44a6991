/*
 * A short-lived activity that launches the PendingIntent from the BUY_INTENT extra, records the
 * order's stage under the mbgaOrderId extra, and passes the outcome to
 * GoogleInAppBillingV3Controller before finishing. If the launch fails, the controller is told
 * -1004 with "Send intent failed".
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.utils.DeviceInfo;
import com.ralnevan.android.utils.Logger;

/**
 * Runs Google Play's buy intent and hands its result to {@link GoogleInAppBillingV3Controller}.
 */
public class GoogleInAppBillingV3Activity extends Activity {
    private static final String TAG = "GoogleInAppBillingV3Activity";
    /**
     * Checked in onActivityResult, so a result with any other request code is not forwarded,
     * though the activity still finishes.
     */
    private static final int REQUEST_CODE = 10001;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // recreated while the buy page runs: its result still comes here.
        }
        final PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        DeviceInfo.reportStage(getIntent().getStringExtra("mbgaOrderId"), "03:startIABActivity");
        try {
            // The three zeros leave the flags of the blank fill-in intent unchanged.
            startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.warn(TAG, "Send intent failed", e);
            GoogleInAppBillingV3Controller.getInstance().notifyResult(-1004, "Send intent failed");
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE) {
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(resultCode, data);
        }
        // Finishes for every result, so the activity closes as soon as the purchase page returns.
        finish();
    }
}
