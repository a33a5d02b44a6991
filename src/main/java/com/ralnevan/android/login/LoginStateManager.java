/*
 * Process-wide singleton holding one synchronized flag for a login the server asked for; callers
 * set it, and clear it once a user has logged in. request builds a URL from the SSL web server,
 * the action's path, the params as its query, and tablet=1 on tablets, and shows it in the shared
 * JpWebDialogController. The listener waits for one of three closing commands. It then removes
 * itself, dismisses the page, pops the callback registered under the request id and calls it by
 * its type. Other commands and page errors leave the page and listener in place.
 */
package com.ralnevan.android.login;

import android.net.Uri;

import com.ralnevan.android.NicknameDialog;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.JpWebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps whether the server asked for a login, and runs the account pages that act on the
 * logged-in user (upgrade, friend picker, share message): each page is shown in the web dialog
 * and ends in the callback registered under its request id.
 */
public final class LoginStateManager {

    private static final String TAG = "LoginStateManager";

    /**
     * The account pages, by their path on the SSL web server.
     */
    public enum Action {
        /**
         * Each path replaces any path in the server base URL; the server's scheme and host are
         * kept.
         */
        UpgradeUser("/_sdk_upgrade"),
        FriendPicker("/_sdk_friend_picker"),
        ShareMessage("/_sdk_share_message");

        final String path;

        Action(String path) {
            this.path = path;
        }
    }

    private static LoginStateManager instance = null;

    /**
     * Guarded by this object's lock, like all three of its accessors.
     */
    private boolean loginRequired = false;

    private LoginStateManager() {
    }

    public static synchronized LoginStateManager getInstance() {
        if (instance == null) {
            instance = new LoginStateManager();
        }
        return instance;
    }

    public synchronized void setLoginRequired() {
        loginRequired = true;
    }

    /**
     * Called when a user has logged in.
     */
    public synchronized void clearLoginRequired() {
        loginRequired = false;
    }

    public synchronized boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * Shows the action's page with the params as its query. The page ends with
     * ngcore:///dismiss_window, ngcore:///users_picked#user_ids=a,b or
     * ngcore:///users_invited#user_ids=a,b, which pops the callback pushed as requestId and
     * calls it.
     */
    public void request(Action action, final int requestId, HashMap<String, Object> params) throws SDKException {
        // The base URL comes from ServerConfig, and building starts there on each call.
        Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getSpWebSSLUrl()).buildUpon();
        builder.path(action.path);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Each value goes through String.valueOf, so a null value is sent as "null".
                // Uri.Builder encodes each value; for example {"max": 3} adds ?max=3.
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        if (DeviceUtils.isTablet()) {
            builder.appendQueryParameter("tablet", "1");
        }
        // The cast needs NicknameDialog's instance to be a JpWebDialogController; any other type
        // throws ClassCastException.
        final JpWebDialogController controller = (JpWebDialogController) NicknameDialog.getInstance();
        String url = builder.build().toString();
        Logger.verbose(TAG, "request " + action + ": " + url);
        controller.showPage(url, new NicknameDialog.Listener() {
            @Override
            public void onCommand(String command, HashMap<String, String> query) {
                boolean picked = "users_picked".equals(command);
                boolean invited = "users_invited".equals(command);
                // Only these three commands end the request; any other command returns and keeps
                // the listener registered.
                if (!picked && !invited && !"dismiss_window".equals(command)) {
                    return;
                }
                // The listener is removed before anything else, so a second closing command for
                // this page is not handled again.
                controller.removeListener(this);
                controller.dismissPage();
                // pop takes the callback out, so it is called at most once. An unknown id gives no
                // match below, and nothing is called.
                Object callback = CallbackRegistry.getInstance().pop(String.valueOf(requestId));
                if (callback instanceof Service.OnFriendPickerComplete) {
                    Service.OnFriendPickerComplete friendPicker = (Service.OnFriendPickerComplete) callback;
                    // Example: user_ids=a,b gives [a, b]; a missing or empty user_ids gives an
                    // empty list.
                    String ids = query == null ? null : query.get("user_ids");
                    ArrayList<String> userIds = new ArrayList<String>();
                    if (ids != null && ids.length() > 0) {
                        userIds.addAll(Arrays.asList(ids.split(",")));
                    }
                    if (picked) {
                        friendPicker.onPicked(userIds);
                    } else if (invited) {
                        friendPicker.onInviteSent(userIds);
                    } else {
                        friendPicker.onDismiss();
                    }
                } else if (callback instanceof Ralnevan.OnUpgradeDialogComplete) {
                    ((Ralnevan.OnUpgradeDialogComplete) callback).onDismiss();
                } else if (callback instanceof com.ralnevan.android.social.jp.Service.OnShareMessageComplete) {
                    ((com.ralnevan.android.social.jp.Service.OnShareMessageComplete) callback).onDismiss();
                }
            }

            // Errors and finished pages do not end the request; the listener stays until a closing
            // command arrives.
            @Override
            public void onError() {
            }

            @Override
            public void onPageFinished(String url) {
            }
        });
    }
}
