package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the install referrer that the store broadcasts after installation and keeps it for the
 * SDK's reports.
 */
public class TrackingReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "com.ralnevan.android.tracking";

    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Logger.debug("TrackingReceiver", "install referrer:" + referrer);
        // A broadcast without a referrer keeps any referrer stored earlier; a later referrer
        // overwrites it.
        if (referrer != null) {
            // commit writes synchronously, so the referrer is on disk before onReceive returns.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REFERRER, referrer).commit();
        }
    }

    /**
     * @return the install referrer received, or null when none was.
     */
    public static String getInstallReferrer(Context context) {
        // A null context gives null, the same answer as when no referrer was received.
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(KEY_REFERRER, null);
    }
}
