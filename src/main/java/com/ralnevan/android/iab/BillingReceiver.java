/*
 * Maps three Android Market billing broadcasts onto an explicit intent that starts BillingService,
 * copying over only the extras each action needs. Any other action is logged and ignored, and no
 * service is started for it.
 */
package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the broadcasts of Android Market billing and hands them to {@link BillingService}.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String TAG = "BillingReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Logger.info(TAG, "Received action: " + action);
        Intent service = new Intent();
        // Keeps the action and passes the signed data and its signature on unchanged.
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            service.setAction(action);
            service.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
            service.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            // Renamed to the SDK's own action, so the service is asked to fetch the purchase
            // information behind this notification id.
            service.setAction("com.ralnevan.android.iab.GET_PURCHASE_INFORMATION");
            service.putExtra("notification_id", intent.getStringExtra("notification_id"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            service.setAction(action);
            // A missing request id reads as -1, the same value as Consts.INVALID_REQUEST_ID.
            service.putExtra("request_id", intent.getLongExtra("request_id", -1L));
            // A missing response code reads as the ordinal of RESULT_ERROR (6).
            service.putExtra("response_code", intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            Logger.warn(TAG, "unexpected action: " + action);
            return;
        }
        // setClass makes the intent explicit, so only BillingService receives it.
        service.setClass(context, BillingService.class);
        context.startService(service);
    }
}
