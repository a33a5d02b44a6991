/*
 * Runs a WebView that shows ads and turns its page events and in-page commands into
 * RalnevanAdListener calls and WebViewCallback actions. When a page finishes loading the URL the
 * callback reports as loading, a 3-second timeout is armed. A /promotion_did_finish_loading
 * command, a page error, a new loadUrl, resetState or cancelLoading cancels it; if it fires, it
 * reports NETWORK_ERROR and onLoadFailed. The should_open_dialog value in the finish command
 * decides between a received ad and NO_FILL. By default the login, session, purchase and
 * notification hooks report INTERNAL_ERROR, and subclasses can override the non-final ones.
 */
package com.ralnevan.android.ad.adsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.BaseWebViewClient;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AdWebViewClient extends NgcoreWebViewClient {
    /**
     * The current timeout: both fields are set together in loadBlankPage and cleared together in
     * stopCustomTimeout. The Handler also marks whether a fired timer still counts.
     */
    Handler timeoutHandler = null;
    Timer timeoutTimer = null;

    /**
     * Implemented by the view hosting the WebView. This client asks it for the listener and the ad
     * on every event and checks the listener for null before each use.
     */
    public interface WebViewCallback {
        void onPageLoaded();

        void onLoadFailed(WebView view);

        void setShouldOpenDialog(boolean shouldOpenDialog);

        boolean isLoadingUrl(String loadingUrl);

        boolean isErrorPageShown();

        void showErrorPage(WebView view);

        void closeWindow();

        RalnevanAdListener getListener();

        RalnevanAd getAd();
    }

    protected WebViewCallback callback;

    public AdWebViewClient(WebView webView, WebViewCallback aCallback) {
        super(webView);
        callback = aCallback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // onPageLoaded is called for every finished page, before the timeout check.
        callback.onPageLoaded();

        // The timeout is armed only when no error page is shown and the finished URL is the one
        // the callback says is loading.
        if (!callback.isErrorPageShown() && callback.isLoadingUrl(url)) {
            loadBlankPage(view);
        }

        Logger.debug(AdWebViewClient.class.getSimpleName(), "onPageFinished(" + url + ")");
    }

    /**
     * Arms a 3000 ms load timeout. Each call replaces any running timer, so only the most recent
     * arming can fire.
     */
    private synchronized void loadBlankPage(final WebView view) {
        int timerValue = 3000;
        Logger.info(AdWebViewClient.class.getSimpleName(), "kick custom timeout:" + timerValue + "msec");

        if (timeoutTimer != null) {
            stopCustomTimeout();
        }

        // The Handler binds to the calling thread's Looper, so the timeout work below runs on the
        // thread that called onPageFinished, not on the Timer thread.
        final Handler handler = new Handler();
        timeoutHandler = handler;
        // Timer(false) runs on a non-daemon thread, which stopCustomTimeout cancels.
        timeoutTimer = new Timer(false);

        timeoutTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // The timer thread only posts; the WebView and callback are touched on the
                // handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Stopped or restarted after the timer fired: this timeout no longer counts.
                        if (timeoutHandler != handler) {
                            return;
                        }
                        Logger.warn(AdWebViewClient.class.getSimpleName(), "Webview loading timeout");
                        Logger.debug(AdWebViewClient.class.getSimpleName(), " in " + view.getUrl());
                        view.stopLoading();
                        RalnevanAdListener listener = callback.getListener();
                        if (listener != null) {
                            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NETWORK_ERROR);
                        }
                        callback.onLoadFailed(view);
                        // Releases the timer and clears timeoutHandler, so any later run posted by
                        // this timer fails the identity check above.
                        AdWebViewClient.this.stopCustomTimeout();
                    }
                });
            }
        }, timerValue);
    }

    private synchronized void stopCustomTimeout() {
        Logger.info(AdWebViewClient.class.getSimpleName(), "stop custom timeout");
        // Does nothing when no timer is armed. cancel stops future runs and purge drops the
        // cancelled task from the timer queue.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutHandler = null;
            timeoutTimer = null;
        }
    }

    @Override
    public final void loadUrl(String url, BaseWebViewClient.UrlLoadListener listener) {
        // Any new load cancels the previous page's timeout; resetState and cancelLoading below do
        // the same.
        super.loadUrl(url, listener);
        stopCustomTimeout();
    }

    @Override
    public final void resetState() {
        super.resetState();
        stopCustomTimeout();
    }

    @Override
    public final void cancelLoading() {
        super.cancelLoading();
        stopCustomTimeout();
    }

    @Override
    protected final void handleNgcoreCommand(WebView aView, String url, Bundle args) throws SDKException {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }
        String path = uri.getPath();
        if (path == null) {
            return;
        }

        Logger.debug(AdWebViewClient.class.getSimpleName(), "handleNgcoreCommand(" + url + "): " + path);

        // Closes the window after fetching the listener. If the fragment carries sdk_out, it
        // reports onLeaveApplication and opens that URL through the proxy activity from the
        // current top activity.
        if (path.equals("/dismiss_window")) {
            RalnevanAdListener listener = callback.getListener();
            callback.closeWindow();
            String fragment = uri.getEncodedFragment();
            if (fragment == null) {
                return;
            }
            HashMap<String, String> params = parseFragment(fragment);
            for (String key : params.keySet()) {
                if ("sdk_out".equals(key)) {
                    Uri interstitialUri = Uri.parse(params.get(key));
                    if (interstitialUri == null) {
                        Logger.warn(AdWebViewClient.class.getSimpleName(), "Illegal url received as ad url:" + params.get(key));
                        return;
                    }
                    if (listener != null) {
                        listener.onLeaveApplication(callback.getAd());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, interstitialUri);
                    RalnevanProxyActivity.startActivityViaProxy(ActivityStateManager.getInstance().getTopActivity(), intent);
                }
            }
        } else if (path.equals("/promotion_did_finish_loading")) {
            // The page has reported that it finished loading, so the timeout is stopped even if no
            // should_open_dialog key follows.
            stopCustomTimeout();

            HashMap<String, String> params = parseFragment(uri.getEncodedFragment());
            for (String key : params.keySet()) {
                if ("should_open_dialog".equals(key)) {
                    RalnevanAdListener listener = callback.getListener();
                    // Only the exact value 1 counts as an ad: should_open_dialog=1 gives
                    // onReceiveAd, while 0, true or an empty value gives NO_FILL and onLoadFailed.
                    if ("1".equals(params.get(key))) {
                        callback.setShouldOpenDialog(true);
                        if (listener != null) {
                            listener.onReceiveAd(callback.getAd());
                        }
                    } else {
                        callback.setShouldOpenDialog(false);
                        if (listener != null) {
                            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NO_FILL);
                        }
                        callback.onLoadFailed(aView);
                    }
                }
            }
        } else if (path.equals("/open_dashboard")) {
            HashMap<String, String> params = parseFragment(uri.getEncodedFragment());
            for (String key : params.keySet()) {
                if ("url".equals(key)) {
                    String dashboardUrl = params.get("url");

                    // A fresh random id per request lets the receiver ignore broadcasts whose
                    // response_id belongs to another dashboard request.
                    String requestId = UUID.randomUUID().toString();
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String responseId = intent.getStringExtra("response_id");
                            if (!requestId.equals(responseId)) {
                                return;
                            }

                        }

                    };
                    Logger.debug(AdWebViewClient.class.getSimpleName(), "Opening the url in the dashboard: " + dashboardUrl);
                    RalnevanDashboardActivity.start(requestId, dashboardUrl, receiver);
                }
            }
        } else {
            // Paths not matched above go to the parent's command handling.
            super.handleNgcoreCommand(aView, url, args);
        }
    }

    @Override
    protected void onSessionCallback(String url) throws SDKException {
        // This hook and the other login, session, purchase and notification hooks below report
        // INTERNAL_ERROR when a listener exists; the offer-wall subclass overrides several of the
        // non-final ones with real handling.
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void onOauthCallback(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void onLoginSession(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void onLoginCancel(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onLogout(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void handleOutCommand(String url) throws SDKException {
        // onLeaveApplication is reported only after the parent has handled the out command.
        super.handleOutCommand(url);
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onLeaveApplication(callback.getAd());
        }
    }

    @Override
    protected void onIabPurchase(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onTstorePurchase(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onOllehPurchase(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // Stops the timeout first, so it cannot report a second failure for the same load.
        stopCustomTimeout();

        // If an error page is already showing, it is shown again without a listener call;
        // otherwise NETWORK_ERROR is reported and the load is marked as failed.
        if (callback.isErrorPageShown()) {
            callback.showErrorPage(webView);
        } else {
            RalnevanAdListener listener = callback.getListener();
            if (listener != null) {
                listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.NETWORK_ERROR);
            }
            callback.onLoadFailed(webView);
        }

    }

    @Override
    protected void onNotificationNumUpdate(int number, int visibility) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onPageStart() {}

    @Override
    protected void onPageReset() {}

    @Override
    protected final void onLoginSdkOutCallback(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), RalnevanAd.ErrorCode.INTERNAL_ERROR);
        }
    }
}
