package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.Logger;

/**
 * The push (C2DM/GCM) receiver: keeps the registration id that GameSettings' registration
 * request brings back and announces it on the local broadcast channel (extra event_type
 * "REGISTRATION"), and hands each received message to RemoteNotification.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {

    private static final String TAG = "C2DMBaseReceiver";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Starts as "" rather than null, so callers need no null check. Guarded by the class lock,
     * which the static synchronized getter also takes.
     */
    private static String registrationId = "";

    /** The registration id, "" while there is none. */
    public static synchronized String getRegistrationId() {
        return registrationId;
    }

    /** The local broadcast action announcing a new registration id. */
    public static String getRegistrationAction() {
        return "com.ralnevan.android.C2DMBaseReceiver.REGISTRATION";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (REGISTRATION.equals(action)) {
            String id = intent.getStringExtra("registration_id");
            // A reply without an id is a failure, and the error extra says why. The previous id
            // stays and nothing is announced.
            if (id == null) {
                Logger.warn(TAG, "registration failed: " + intent.getStringExtra("error"));
                return;
            }
            synchronized (C2DMBaseReceiver.class) {
                registrationId = id;
            }
            // Sent through the local broadcast manager, so only receivers in this process hear it.
            Intent event = new Intent(getRegistrationAction());
            event.putExtra("event_type", "REGISTRATION");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(event);
        } else if (RECEIVE.equals(action)) {
            RemoteNotification.handleReceive(context, intent);
        }
    }
}
