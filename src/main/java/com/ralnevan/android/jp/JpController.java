package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import java.util.UUID;

/**
 * The JP (and KR) region's controller: it follows the lifecycle of the game's activities and opens
 * the portal pages in the dashboard from the activity in front.
 */
public final class JpController implements GameSettings.Controller {

    private static final String TAG = "JpController";

    /**
     * The game's activity in front, from which the portal pages open; null once it is destroyed.
     */
    private Activity activity;

    public JpController(Activity activity) {
        // This activity is where portal pages open until another one resumes.
        this.activity = activity;
        // billing: Google Play billing v3, and the legacy market billing for when v3 is unsupported.
        GoogleInAppBillingV3Controller.createInstance().initialize(activity);
        // Every new JpController creates and initializes both billing controllers again from this
        // activity.
        GoogleInAppBillingController.createInstance().initialize(activity);
    }

    @Override
    public void onCreate(Activity theActivity) {
        Logger.verbose(TAG, "onCreate:" + theActivity);
    }

    @Override
    public void onStart(Activity theActivity) {
        Logger.verbose(TAG, "onStart:" + theActivity);
    }

    @Override
    public void onResume(Activity theActivity) {
        Logger.verbose(TAG, "onResume:" + theActivity);
        // The last resumed activity stays in use after it pauses or stops, until another resumes
        // or it is destroyed.
        activity = theActivity;
    }

    @Override
    public void onPause(Activity theActivity) {
        Logger.verbose(TAG, "onPause:" + theActivity);
    }

    @Override
    public void onStop(Activity theActivity) {
        Logger.verbose(TAG, "onStop:" + theActivity);
    }

    @Override
    public void onRestart(Activity theActivity) {
        Logger.verbose(TAG, "onRestart:" + theActivity);
    }

    @Override
    public void onNewIntent(Activity theActivity) {
        Logger.verbose(TAG, "onNewIntent:" + theActivity);
    }

    @Override
    public void onDestroy(Activity theActivity) {
        Logger.verbose(TAG, "onDestroy:" + theActivity);
        // Only the tracked activity clears it, so destroying an activity in the background keeps
        // the current one.
        if (activity == theActivity) {
            activity = null;
        }
    }

    /**
     * Opens the portal's home page.
     */
    @Override
    public void showDialog(Service.OnDialogComplete callback) throws SDKException {
        openDashboard(null, callback);
    }

    /**
     * Opens the portal's home page as a second dialog over the game.
     */
    @Override
    public void showSecondaryDialog(Service.OnDialogComplete callback) throws SDKException {
        // Opens the same page as showDialog.
        openDashboard(null, callback);
    }

    /**
     * Opens the portal page of the user the name gives.
     */
    @Override
    public void showNamedDialog(String name, Service.OnDialogComplete callback) throws SDKException {
        // The name is URI-encoded, so "a b" becomes "a%20b".
        String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_dashboard?user_id=" + Uri.encode(name);
        openDashboard(url, callback);
    }

    /**
     * Starts the dashboard on the URL (its home page when null); the callback's onDismiss runs when
     * it closes.
     */
    private void openDashboard(String url, final Service.OnDialogComplete callback) throws SDKException {
        if (activity == null) {
            // With no activity there is nothing to start the dashboard from, so this throws
            // instead of opening.
            throw new SDKException("No game activity to open the portal from.");
        }
        // A random id ties the closing broadcast to this call, so another dashboard closing does
        // not dismiss this callback.
        final String requestId = UUID.randomUUID().toString();
        RalnevanDashboardActivity.start(requestId, url, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (requestId.equals(intent.getStringExtra("response_id"))) {
                    // Unregistered before the callback runs, so it fires at most once per request.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    // The callback may be null.
                    if (callback != null) {
                        callback.onDismiss();
                    }
                }
            }
        });
    }
}
