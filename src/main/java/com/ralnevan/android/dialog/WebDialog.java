/*
 * Shows a web page inside a cancelable dialog and closes it on request from the page or from the
 * Back key. The constructor builds the web view and its inner client, and onCreate installs that
 * view as the dialog content. loadUrl hands URLs to the client. The Back key walks the page
 * history and cancels the dialog once no history is left. The client cancels the dialog on a
 * dismiss command URL, toggles the loading state as pages start and reset, and leaves its other
 * callbacks empty.
 */
package com.ralnevan.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.jp.BaseDialog;
import com.ralnevan.android.jp.widget.JPWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.lang.SDKException;

public final class WebDialog extends BaseDialog {

    private WebView webView;
    private DialogWebClient client;
    /**
     * Passed unchanged to setContentWebView in onCreate; being static, it is shared by every
     * WebDialog instance.
     */
    private static float[] DEFAULT_SIZE = { 250f, 250f };

    public WebDialog(Context context) throws SDKException {
        super(context);

        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException before the web view is built.
        setOwnerActivity((Activity) context);

        webView = new JPWebView(getOwnerActivity());
        // The client exists from construction on, so loadUrl works even before onCreate has run.
        client = new DialogWebClient(webView);
        webView.setWebViewClient(client);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentWebView(webView, DEFAULT_SIZE);

        setCancelable(true);
    }

    public final void loadUrl(final String url) {
        client.loadUrlWithoutListener(url);
    }

    /**
     * Back goes back in the web view history, or closes the dialog when there
     * is no history left.
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // Events that GameSettings reports as suppressed are consumed here, before the Back
        // handling below can see them.
        if (GameSettings.isLongPressMenuSuppressed(event)) {
            return true;
        }
        // Only the release of Back is handled here; the press and all other keys fall through to
        // the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && webView != null)
        {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final class DialogWebClient extends NgcoreWebViewClient {

        public DialogWebClient(final WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view,
                final String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        protected final void handleNgcoreCommand(final WebView view,
                final String url, final Bundle params) throws SDKException {
            super.handleNgcoreCommand(view, url, params);
            // The base class handles the command first; the prefix match means a dismiss URL
            // carrying extra path or query text still cancels the dialog.
            if (url.startsWith("ngcore:///dismiss_window")) {
                WebDialog.this.cancel();
            }
        }

        /**
         * These session, login, purchase and notification callbacks are deliberately empty, so
         * such URLs have no effect in this dialog beyond the base handling.
         */
        @Override
        protected final void onSessionCallback(final String url)
                throws SDKException {
        }

        @Override
        protected final void onOauthCallback(final String url)
                throws SDKException {
        }

        @Override
        protected final void onLoginSession(final String url)
                throws SDKException {
        }

        @Override
        protected final void onLoginCancel(final String url)
                throws SDKException {
        }

        @Override
        protected final void onLogout(final String url) throws SDKException {
        }

        @Override
        protected final void handleOutCommand(final String url)
                throws SDKException {
            super.handleOutCommand(url);
        }

        @Override
        protected final void onIabPurchase(final String url)
                throws SDKException {
        }

        @Override
        protected final void onTstorePurchase(final String url)
                throws SDKException {
        }

        @Override
        protected final void onOllehPurchase(final String url)
                throws SDKException {
        }

        @Override
        protected final void onLoginSdkOutCallback(final String url)
                throws SDKException {
        }

        /**
         * Load errors are swallowed, and the dialog stays open showing whatever the web view has.
         */
        @Override
        public final void onReceivedError(final WebView view,
                final int errorCode, final String description,
                final String url) {

        }

        @Override
        protected final void onNotificationNumUpdate(final int numNotification,
                final int numGameNotification) throws SDKException {
        }

        /**
         * Page start and reset drive the dialog's loading indicator on and off.
         */
        @Override
        protected final void onPageStart() {
            WebDialog.this.setLoading(true);
        }

        @Override
        protected final void onPageReset() {
            WebDialog.this.setLoading(false);
        }
    }
}
