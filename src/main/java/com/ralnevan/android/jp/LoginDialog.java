/*
 * A themed dialog that hosts one JPWebView for the login server's pages. Its web client, a
 * subclass of NgcoreWebViewClient, sends each kind of server callback URL to the matching
 * LoginControllerBase method. Cancelling the dialog reports onLoginCancel. Callers first apply
 * RequestOptions through createPageLoader or load, which may show the dialog, and then load URLs
 * through the returned client. onCreate sizes the web view as full screen or as the tablet or
 * phone share of the screen. The spinner follows page start and reset, but only while the dialog
 * is visible.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.PageLoader;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;

/**
 * The login dialog: loads the login server's pages, hidden for the status checks and token
 * updates, shown for the login pages. Its web client hands the server's callbacks to the login
 * controller.
 */
public final class LoginDialog extends JpDialogBase {

    private static final String TAG = "LoginDialog";

    private final WebView webView;
    private final LoginWebViewClient client;
    private boolean fullscreen = false;

    public LoginDialog(Context context) {
        // The style is looked up by name in the app's package; if it is absent getIdentifier gives
        // 0, and Dialog then falls back to the context's default dialog theme.
        super(context, context.getResources().getIdentifier("RalnevanLoginDialog", "style", context.getPackageName()));
        // An owner activity is only set when the dialog is built from an Activity; an application
        // context leaves it unset.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        webView = new JPWebView(context);
        // This one client is both the web view's client and the PageLoader that every
        // createPageLoader call returns.
        client = new LoginWebViewClient(webView);
        webView.setWebViewClient(client);
        // Fires for the back key while cancelable is true, and for cancel() calls; a controller
        // that is not ready yet is only logged.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    LoginControllerBase.getInstance().onLoginCancel();
                } catch (SDKException e) {
                    Logger.warn(TAG, "login controller is not ready.", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog.onCreate runs on the first show, so fullscreen must already be set by then, which
        // createPageLoader does before calling show(). Later changes do not re-lay out the dialog.
        // Example: a phone at 1080x1920 with {1, 1} gives 1080x1920, and a tablet at 1600x2560
        // with {0.8, 0.8} gives 1280x2048.
        float[] full = {1.0f, 1.0f};
        applyLayout(webView, fullscreen ? full : (DeviceUtils.isTablet() ? tabletDimensions : phoneDimensions));
    }

    /**
     * Loads the url in the dialog's web view, showing the dialog if options.showDialog is set.
     */
    public void load(String url, RequestOptions options) {
        // The options are applied before loading, so a dialog that must be visible is already
        // shown when the page starts.
        createPageLoader(options).loadUrl(url, null);
    }

    /**
     * Applies the options to the dialog and gives the loader of its web view.
     */
    public PageLoader createPageLoader(RequestOptions options) {
        // Null options leave cancelable, fullscreen and history as they were and keep a hidden
        // dialog hidden.
        if (options != null) {
            setCancelable(options.cancelable);
            fullscreen = options.fullscreen;
            if (options.clearHistory) {
                // Cleared before the new load, so the back history does not reach pages from an
                // earlier flow.
                webView.clearHistory();
            }
            // show() is only called when needed. Loads with showDialog off stay in the background,
            // for status checks and token updates.
            if (options.showDialog && !isShowing()) {
                show();
            }
        }
        return client;
    }

    /**
     * Stops the load timeout while the activity is paused.
     */
    public void pause() {
        // Only the client's state is reset; the dialog and its web view stay as they are.
        client.resetState();
    }

    /**
     * The dialog has one web view, whatever the index.
     */
    public WebView getWebView(int index) {
        // The index is ignored.
        return webView;
    }

    private final class LoginWebViewClient extends NgcoreWebViewClient {

        LoginWebViewClient(WebView webView) {
            super(webView);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Read before the super call runs. The login controller is told of the error only when
            // no listener was set for this load.
            boolean loginLoad = listener == null;
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (loginLoad) {
                try {
                    LoginControllerBase.getInstance().onLoginError(new com.ralnevan.android.Error(errorCode, description));
                } catch (SDKException e) {
                    Logger.warn(TAG, "login controller is not ready.", e);
                }
            }
        }

        /**
         * Each override below maps one kind of server callback URL to one controller method.
         * SDKException from the controller is passed on to the caller, not logged here.
         */
        @Override
        protected void onSessionCallback(String url) throws SDKException {
            LoginControllerBase.getInstance().handleLoginUrl(url);
        }

        @Override
        protected void onOauthCallback(String url) throws SDKException {
            LoginControllerBase.getInstance().handleTokenUpdateResponse(url);
        }

        @Override
        protected void onLoginSession(String url) throws SDKException {
            LoginControllerBase.getInstance().handleLoginCallback(url);
        }

        @Override
        protected void onLoginCancel(String url) throws SDKException {
            LoginControllerBase.getInstance().cancelLoginDialog();
        }

        /**
         * The logout callback is accepted and does nothing on this dialog.
         */
        @Override
        protected void onLogout(String url) throws SDKException {
            // the login pages do not log out
        }

        @Override
        protected void handleOutCommand(String url) throws SDKException {
            LoginControllerBase.getInstance().handleNgcoreCommand(url);
        }

        @Override
        protected void onLoginSdkOutCallback(String url) throws SDKException {
            LoginControllerBase.getInstance().handleSdkOutCallback(url);
        }

        /**
         * Purchase and notification count callbacks are accepted and ignored by the login dialog.
         */
        @Override
        protected void onIabPurchase(String url) throws SDKException {
        }

        @Override
        protected void onTstorePurchase(String url) throws SDKException {
        }

        @Override
        protected void onOllehPurchase(String url) throws SDKException {
        }

        @Override
        protected void onNotificationNumUpdate(int numNotification, int numGameNotification) throws SDKException {
        }

        @Override
        protected void onPageStart() {
            // Loads in a hidden dialog show no spinner, so a later show() does not reveal a stale
            // one.
            showProgress(isShowing());
        }

        @Override
        protected void onPageReset() {
            // The spinner is hidden whenever the client resets, whether the page finished or was
            // reset.
            showProgress(false);
        }
    }
}
