/*
 * Holds at most one BillingObserver in a static field and forwards billing events from
 * BillingService to it. register replaces any earlier observer, while unregister clears the field
 * only for the instance that is registered, so a late unregister from an old activity does not
 * drop a newer observer. Every method is synchronized on the class and checks for an observer
 * first; while none is registered, events are only logged. Most events are posted to the
 * observer's handler, so these calls return without running controller code.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Hands what {@link BillingService} hears from Android Market to the registered
 * {@link BillingObserver}.
 */
public final class BillingRegistry {
    private static final String TAG = "BillingRegistry";

    /**
     * Null until register is called, and again after the registered observer unregisters.
     */
    private static BillingObserver observer;

    private BillingRegistry() {}

    public static synchronized void register(final BillingObserver billingObserver) {
        observer = billingObserver;
    }

    public static synchronized void unregister(final BillingObserver billingObserver) {
        // Compared by identity, not equals.
        if (observer == billingObserver) {
            observer = null;
        }
    }

    public static synchronized void onBillingSupported(final boolean supported) {
        if (observer == null) {
            Logger.warn(TAG, "No observer for billing support: " + supported);
            return;
        }
        observer.postBillingSupported(supported);
    }

    /**
     * Called with the market's signed data and its signature when a purchase state changed.
     */
    public static synchronized void onPurchaseStateChange(final String signedData, final String signature) {
        if (observer == null) {
            Logger.warn(TAG, "No observer for purchase state change: " + signedData);
            return;
        }
        // The observer saves the receipt before it hands it to the controller.
        observer.postPurchaseStateChange(signedData, signature);
    }

    /**
     * Starts the market's buy page from the observer's activity.
     */
    public static synchronized void startBuyPageActivity(final PendingIntent pendingIntent, final Intent intent) {
        if (observer == null) {
            Logger.error(TAG, "No activity to start the buy page from.");
            return;
        }
        // Unlike the other events, this is not posted: the buy page starts on the calling thread.
        observer.startBuyPageActivity(pendingIntent, intent);
    }

    public static synchronized void onRequestPurchaseResponse(final BillingService.PurchaseRequest request,
            final Consts.ResponseCode responseCode) {
        // Logged before the observer check, so every response is recorded even when no one is
        // listening.
        Logger.info(TAG, request.itemId + ": " + responseCode);
        if (observer == null) {
            Logger.warn(TAG, "No observer for purchase response: " + request.itemId);
            return;
        }
        // Only the developer payload and the code go on; the observer drops RESULT_OK and reports
        // every other code as a failed purchase.
        observer.postRequestPurchaseResponse(request.developerPayload, responseCode);
    }
}
