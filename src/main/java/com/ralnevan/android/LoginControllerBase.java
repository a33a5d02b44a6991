/*
 * Keeps the single registered login controller in a static field, and lists what a region's
 * controller must supply: the login flow, URL and callback handling, logout, and lifecycle hooks.
 * getInstance throws until setInstance has stored a non-null controller. Passing null to
 * setInstance puts it back in that state, and a later call replaces the earlier controller.
 * Subclasses call ensureInitialized to refuse work before the SDK reports ready, and
 * registerBroadcastReceiver to listen on the app's local broadcast channel.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.lang.SDKException;

/**
 * The region's login controller (JPLoginController), registered by GameSettings.initialize.
 */
public abstract class LoginControllerBase {

    /**
     * Shared by the whole process and null until setInstance runs; getInstance turns null into an
     * SDKException.
     */
    private static LoginControllerBase instance = null;

    public static LoginControllerBase getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("The login controller is not initialized.");
        }
        return instance;
    }

    public static void setInstance(LoginControllerBase controller) {
        instance = controller;
    }

    /**
     * Throws unless the SDK has finished initializing.
     */
    public void ensureInitialized() throws SDKException {
        // Ralnevan.isSystemReady decides readiness, and callers get an exception rather than a
        // false result, so a single call guards a method.
        if (!Ralnevan.isSystemReady()) {
            throw new SDKException("Ralnevan system is not ready.");
        }
    }

    /**
     * Registers a receiver on the local broadcast channel that RalnevanProxyActivity sends on.
     */
    protected final void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Needs ActivityStateManager to have a current activity, since its application context is
        // fetched here. The receiver is then registered with the application-wide
        // LocalBroadcastManager, not tied to that activity.
        LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getActivity().getApplicationContext())
                .registerReceiver(receiver, filter);
    }

    public abstract void checkLoginStatus() throws SDKException;

    public abstract void startLoginFlow(boolean cancelable) throws SDKException;

    public abstract void handleLoginUrl(String url) throws SDKException;

    public abstract void handleLoginCallback(String url) throws SDKException;

    public abstract void cancelLoginDialog() throws SDKException;

    public abstract void setSdkCookies();

    public abstract void notifyLoginRequired();

    public abstract void onLoginDone();

    public abstract void onLoginCancel();

    public abstract void onLoginError(Error error);

    public abstract boolean isAllowedHost(String host);

    public abstract void handleTokenUpdateResponse(String url);

    public abstract void handleNgcoreCommand(String url);

    public abstract void handleSdkOutCallback(String url);

    public abstract void onPause();

    public abstract void hideSplashScreen();

    public abstract void logout(Ralnevan.OnLogoutComplete listener);

    public abstract void performLogout(Ralnevan.OnLogoutComplete listener, PageLoader pageLoader);

    public abstract void markNeedsReload();

    public abstract void onResume();

    public abstract void debugLogin(String debugLoginId, String debugLoginPw);
}
