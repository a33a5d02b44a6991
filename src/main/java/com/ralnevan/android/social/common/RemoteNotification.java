/*
 * Static helpers for push notifications. The only shared state is the listener and one pending
 * registration receiver. setRemoteNotificationsEnabled always unregisters any waiting receiver
 * first, so at most one wait is active and the replaced wait's callback is never called. If
 * enabled and a registration id is already known, the token is uploaded at once. Otherwise a local
 * broadcast receiver waits for a REGISTRATION event that comes with a non-empty id, then uploads
 * once. On the receiving side, handleReceive passes messages to the listener.
 * extractPayloadFromIntent and displayStatusBarNotification read a message's extras and post it to
 * the status bar.
 */
package com.ralnevan.android.social.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.http.ApiResponseHandler;
import com.ralnevan.android.jp.RemoteNotificationToken;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HashUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote (push) notifications for the app: enabling them uploads the push registration id to the
 * platform (JSON-RPC remotenotification.updateToken), once GameSettings' registration has one; the
 * push receiver hands each received message to the listener; the payload of a message is read from
 * its intent, and a message can be posted to the status bar, opening the app with its payload.
 */
public final class RemoteNotification {
    private static final String TAG = "RemoteNotification";
    private static final String CHANNEL_ID = "remote_notification";

    public interface RemoteNotificationListener {
        public void handleReceive(Context context, Intent intent);
    }

    public interface OnSetRemoteNotificationsEnabledComplete {
        public void onSuccess();

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Null until setListener is called; messages received in the meantime are only logged.
     */
    private static RemoteNotificationListener sListener;
    /**
     * Non-null only while an enable call is waiting for a registration id.
     */
    private static BroadcastReceiver sRegistrationReceiver;

    public static void setListener(RemoteNotificationListener listener) {
        sListener = listener;
    }

    /** Called by the push receiver with each received message. */
    public static void handleReceive(Context context, Intent intent) {
        if (sListener != null) {
            sListener.handleReceive(context, intent);
        } else {
            Logger.warning(TAG, "no listener for a received message");
        }
    }

    /**
     * Enabling uploads the registration id now, or as soon as the registration broadcast brings
     * one; disabling stops waiting for it. The callback gets the upload's result.
     */
    public static void setRemoteNotificationsEnabled(boolean enabled,
            final OnSetRemoteNotificationsEnabledComplete callback) {
        // ActivityStateManager must have an activity here; only its application context is kept,
        // for the local broadcast registration.
        final Context context = ActivityStateManager.getInstance().getActivity().getApplicationContext();
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // Any earlier wait is dropped before this call decides what to do, whether it enables or
        // disables.
        if (sRegistrationReceiver != null) {
            lbm.unregisterReceiver(sRegistrationReceiver);
            sRegistrationReceiver = null;
        }
        // Disabling reports success at once and makes no server call.
        if (!enabled) {
            callback.onSuccess();
            return;
        }
        String registrationId = C2DMBaseReceiver.getRegistrationId();
        // An empty id means the app is not registered yet, so the upload waits for the
        // registration broadcast.
        if (registrationId.length() > 0) {
            updateToken(registrationId, callback);
            return;
        }
        sRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String id = C2DMBaseReceiver.getRegistrationId();
                // Broadcasts of other event types, or ones that still carry an empty id, leave the
                // receiver registered.
                if ("REGISTRATION".equals(intent.getStringExtra("event_type")) && id.length() > 0) {
                    // The receiver unregisters itself before uploading, so one enable call uploads
                    // at most once.
                    lbm.unregisterReceiver(this);
                    sRegistrationReceiver = null;
                    updateToken(id, callback);
                }
            }
        };
        lbm.registerReceiver(sRegistrationReceiver,
                new IntentFilter(C2DMBaseReceiver.getRegistrationAction()));
    }

    private static void updateToken(String registrationId,
            final OnSetRemoteNotificationsEnabledComplete callback) {
        // The token carries the registration id, a hash of the device id, the package name as
        // bundleId and the type "GCM".
        GameSettings settings = GameSettings.getInstance();
        RemoteNotificationToken token = new RemoteNotificationToken(registrationId,
                HashUtils.hash(settings.getDeviceId()), GameSettings.getPackageName(), "GCM");
        try {
            JSONObject body = new JSONObject();
            // "@app" and "@me" are sent as literal strings.
            body.put("appId", "@app");
            body.put("userId", "@me");
            body.put("token", token.toJson());
            // The callback hears back only through this handler, either onResponse for success or
            // onError with the server's error.
            RemoteApi.getClient(false).callMethod("remotenotification.updateToken", body,
                    new ApiResponseHandler() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.debug(TAG, "token updated: " + response);
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(com.ralnevan.android.Error error, JSONObject response) {
                            callback.onError(error);
                        }
                    });
        } catch (JSONException e) {
            callback.onError(new com.ralnevan.android.Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            callback.onError(new com.ralnevan.android.Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /** The payload of a push message's intent, or null if it carries no message. */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Only intents whose extras carry a "message" string count as push messages.
        if (extras == null || extras.getString("message") == null) {
            return null;
        }
        return new RemoteNotificationPayload(extras);
    }

    /** Posts the message to the status bar; tapping it launches the app with the message's extras. */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        if (payload == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // All of the push's extras are copied, so the launched activity can read the same payload
        // with extractPayloadFromIntent.
        launch.putExtras(intent.getExtras());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the extras
        // of the one shared PendingIntent. Tapping an older notification then launches with the
        // latest message's extras. FLAG_IMMUTABLE meets the mutability flag that Android 12 and
        // later require.
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The app's label is used both as the notification title and as the channel name.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        // From Android 8 a notification needs a channel. Creating a channel that already exists
        // only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(payload.getMessage())
                .setContentIntent(pending).setAutoCancel(true).build();
        // The notification id comes from the collapse key, so messages with the same key replace
        // each other. Messages without a key all use id 0 and replace one another.
        String key = payload.getCollapseKey();
        nm.notify(key == null ? 0 : key.hashCode(), notification);
    }
}
