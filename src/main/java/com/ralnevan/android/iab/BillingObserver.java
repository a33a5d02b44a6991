package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.utils.Logger;

/**
 * Passes market billing events to {@link GoogleInAppBillingController} on the controller's
 * handler, and starts the buy page from the registered activity.
 */
public class BillingObserver {
    private static final String TAG = "BillingObserver";

    private final Activity activity;
    /**
     * The controller calls run on the thread of this handler.
     */
    private final Handler handler;

    public BillingObserver(final Activity activity, final Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Posted: the caller returns at once and the controller hears of it later.
     */
    final void postBillingSupported(final boolean supported) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                GoogleInAppBillingController.getInstance().onBillingSupportChecked(supported);
            }
        });
    }

    /**
     * The receipt is stored first, so that it can be resent until the payment server accepts it.
     */
    final void postPurchaseStateChange(final String signedData, final String signature) {
        // Both steps go in one posted task, so their order holds on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                GoogleInAppBillingController.storeOrphanedData(signedData, signature, activity);
                GoogleInAppBillingController.getInstance().purchaseStateChanged(signedData, signature);
            }
        });
    }

    /**
     * A purchase request that the market did not take (or that the user cancelled) ends the
     * pending purchase's callback.
     */
    final void postRequestPurchaseResponse(final String developerPayload,
            final Consts.ResponseCode responseCode) {
        // A RESULT_OK answer posts nothing here.
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                GoogleInAppBillingController.getInstance().purchaseRequestFailed(
                        developerPayload, responseCode.toString());
            }
        });
    }

    final void startBuyPageActivity(final PendingIntent pendingIntent, final Intent intent) {
        try {
            // This runs on the caller's thread, not the handler's. A failure is only logged, and
            // no callback is told.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error(TAG, "error starting buy page activity", e);
        }
    }
}
