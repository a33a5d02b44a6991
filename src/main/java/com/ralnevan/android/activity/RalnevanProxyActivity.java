/*
 * Starts a target intent wrapped in an extra on a caller's behalf, and asks for a result when a
 * request code extra is present. Callbacks wait in a static SparseArray keyed by request code
 * until onActivityResult takes the matching one out and calls it. Two pending calls with the same
 * code share one slot, and the later callback wins. When started without a target, the activity
 * sends its data URI as a url_command local broadcast and finishes at once.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.utils.Logger;

/**
 * Starts intents on the SDK's behalf (other apps, the browser, pickers), handing a result back to
 * the caller's callback; and receives the URLs that other apps open this app with
 * (ralnevan-jp-&lt;game id&gt;://...), broadcasting each as url_command to the login controller.
 */
public final class RalnevanProxyActivity extends Activity {

    private static final String TAG = "RalnevanProxyActivity";
    private static final String EXTRA_TARGET = "com.ralnevan.android.proxy.target";
    private static final String EXTRA_REQUEST_CODE = "com.ralnevan.android.proxy.request_code";

    /**
     * Receives the result of an activity started with startActivityForResultViaProxy.
     */
    public interface ResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Every access locks the array itself, and each entry is removed once its result is delivered.
     */
    private static final SparseArray<ResultCallback> callbacks = new SparseArray<ResultCallback>();

    public static String getBroadcastAction() {
        return "com.ralnevan.android.activity.RalnevanProxyActivity.URL_COMMAND";
    }

    public static void startActivityViaProxy(Context context, Intent intent) {
        Intent proxy = new Intent(context, RalnevanProxyActivity.class);
        proxy.putExtra(EXTRA_TARGET, intent);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        if (!(context instanceof Activity)) {
            proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(proxy);
    }

    /**
     * Starts the intent for a result, from the current activity when activity is null.
     */
    public static void startActivityForResultViaProxy(Activity activity, Intent intent, int requestCode,
            ResultCallback callback) {
        if (activity == null) {
            activity = ActivityStateManager.getInstance().getActivity();
        }
        synchronized (callbacks) {
            // Registered before the proxy starts, so the callback is in place when the result
            // comes back. Reusing a request code overwrites the earlier callback.
            callbacks.put(requestCode, callback);
        }
        Intent proxy = new Intent(activity, RalnevanProxyActivity.class);
        proxy.putExtra(EXTRA_TARGET, intent);
        proxy.putExtra(EXTRA_REQUEST_CODE, requestCode);
        activity.startActivity(proxy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent target = intent.getParcelableExtra(EXTRA_TARGET);
        // No target means another app opened this activity with a URL, not one of the static
        // helpers. With no data either, it just finishes.
        if (target == null) {
            Uri data = intent.getData();
            if (data != null) {
                Intent command = new Intent(getBroadcastAction());
                command.putExtra("url_command", data.toString());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(command);
            }
            finish();
            return;
        }
        if (savedInstanceState != null) {
            return; // recreated while waiting for the result
        }
        try {
            // The presence of the extra decides the result path, not its value, so a request code
            // of 0 still gets a result.
            if (intent.hasExtra(EXTRA_REQUEST_CODE)) {
                // Returns without finishing so the activity stays alive to receive the result.
                startActivityForResult(target, intent.getIntExtra(EXTRA_REQUEST_CODE, 0));
                return;
            }
            startActivity(target);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "no activity for " + target, e);
            if (intent.hasExtra(EXTRA_REQUEST_CODE)) {
                // Sends RESULT_CANCELED with null data through the normal result path, which calls
                // the callback and then finishes.
                onActivityResult(intent.getIntExtra(EXTRA_REQUEST_CODE, 0), RESULT_CANCELED, null);
                return;
            }
        }
        // A plain start finishes right away, whether the target launched or no activity was found
        // for it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback;
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
            // The get and the remove happen under one lock, so each registered callback receives
            // at most one result.
            callbacks.remove(requestCode);
        }
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }
}
