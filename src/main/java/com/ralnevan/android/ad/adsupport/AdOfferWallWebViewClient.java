/*
 * Drives an offer-wall WebView on top of the ad WebView client. Page lifecycle events become
 * loading-indicator and back-button updates through OfferWallCallback. Server commands such as
 * session notices, logout, purchases, mail links and notification counts are handled here instead
 * of being reported as ad failures by the parent class. Purchase commands parse the command URL's
 * query and hand the values to a store controller; on success they set SDK cookies and load a
 * completion page under the web base URL. The clearHistoryOnLoad flag links onReceivedError to the
 * next onPageFinished, so that when GameSettings reports the Korea region, history can be wiped
 * after a failed page that had nothing to go back to.
 */
package com.ralnevan.android.ad.adsupport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.NotificationWidget;
import com.ralnevan.android.kr.KROllehController;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlParser;

public final class AdOfferWallWebViewClient extends AdWebViewClient {
    /**
     * Extends the ad callback with the UI the offer wall drives: back-button state, loading start
     * and finish, the notification widget, the loading image and the activity used to start mail
     * intents.
     */
    public interface OfferWallCallback extends WebViewCallback {
        void setBackAvailable(boolean available);

        void onLoadStarted();

        void onLoadFinished();

        NotificationWidget getWidget();

        ImageView getLoadingView();

        Activity getActivity();
    }

    /**
     * Set by onReceivedError when a failed load has no page to go back to; the next onPageFinished
     * clears the WebView history once and resets it to false.
     */
    private boolean clearHistoryOnLoad = false;
    /**
     * Same object as the parent's callback, kept here with the wider type; the private helpers
     * below check it for null before use.
     */
    protected OfferWallCallback offerWallCallback;

    public AdOfferWallWebViewClient(WebView webView, OfferWallCallback aCallback) {
        super(webView, aCallback);
        offerWallCallback = aCallback;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap fav) {
        // The parent handles the page start first; then the loading indicator is started through
        // notifyLoadStarted.
        super.onPageStarted(view, url, fav);
        Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "onPageStarted=" + url);
        notifyLoadStarted();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // The parent reports the page as loaded and may arm its load timeout.
        super.onPageFinished(view, url);

        // Flushes WebView cookies to persistent storage after each finished page.
        CookieSyncManager.getInstance().sync();
        // History is cleared before setBackAvailable is called, so after a cleared load the back
        // button is reported as unavailable.
        if (clearHistoryOnLoad) {
            view.clearHistory();
            clearHistoryOnLoad = false;
        }

        notifyLoadFinished();

        offerWallCallback.setBackAvailable(view.canGoBack());
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(AdOfferWallWebViewClient.class.getSimpleName(), "onReceivedError" + errorCode + ":" + description);
        Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), " in " + failingUrl);

        // The parent stops its timeout and either shows the error page or reports NETWORK_ERROR
        // and onLoadFailed.
        super.onReceivedError(view, errorCode, description, failingUrl);
        view.stopLoading();

        // Only in the Korea region: return to the previous page if there is one; otherwise mark
        // the next finished load to erase history, so that page starts with no back entries.
        if (GameSettings.isKoreaRegion()) {
            if (view.canGoBack()) {
                // Don't erase history if ralnevan page is failed to load
                view.goBack();
            } else {
                clearHistoryOnLoad = true;
            }
        }

        // Closes the loading state that onPageStarted opened, since the failed load has just been
        // stopped.
        notifyLoadFinished();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "shouldOverrideUrlLoading" + url);
        // A URL the parent already handled is consumed without further checks.
        boolean alreadyLoad = super.shouldOverrideUrlLoading(view, url);
        if (alreadyLoad) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (GameSettings.isKoreaRegion() && "/_from_sdk".equals(path)) {
            Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "show url in default browser:" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            RalnevanProxyActivity.startActivityViaProxy(view.getContext(), intent);
            return true;
        }
        // false lets the WebView load the URL itself.
        return false;
    }

    @Override
    protected final void onSessionCallback(String url) throws SDKException {
        // Unlike the parent, which reports INTERNAL_ERROR, this only reacts to a please_login
        // query key; without that key the callback does nothing.
        Bundle params = UrlParser.parseQuery(url);
        if (params.containsKey("please_login")) {
            Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "please_login received");
            LoginControllerBase.getInstance().notifyLoginRequired();
            closeWindow();
        }
    }

    @Override
    protected final void onLogout(String url) throws SDKException {
        // Both completion callbacks are empty, so nothing in this client reacts to the logout
        // result.
        LoginControllerBase.getInstance().performLogout(new Ralnevan.OnLogoutComplete() {
            @Override
            public final void onSuccess() {
            }

            @Override
            public final void onCancel() {
            }
        }, this);
    }

    @Override
    protected final void onIabPurchase(String url) throws SDKException {
        // Nothing happens unless the query has order_id; product_id and unit_price are passed on
        // as read, even if absent.
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("order_id")) {
            String orderId = urlBundle.getString("order_id");
            String productId = urlBundle.getString("product_id");
            String type = urlBundle.getString("type");
            String unitPrice = urlBundle.getString("unit_price");

            // Uses the V3 billing flow when the dashboard reports billing as available; otherwise
            // it uses the older controller, which works through a dialog.
            if (RalnevanDashboardActivity.isBillingAvailable()) {
                GoogleInAppBillingV3Controller.getInstance().launchPurchase(orderId, productId, unitPrice, new GoogleInAppBillingV3Controller.PurchaseCallback() {
                    @Override
                    public final void onSuccess() {
                        // Each outcome maps to a different result path under the web base URL:
                        // success to the coin done URL, cancel to the processed error URL, and
                        // failure to the failed error URL.
                        openCompletePage(GoogleInAppBillingV3Controller.getCoinDoneUrl());
                    }

                    @Override
                    public final void onCancel(int statusCode) {
                        openCompletePage(GoogleInAppBillingV3Controller.getProcessedErrorUrl());
                    }

                    @Override
                    public final void onFailure(int errorCode, String errorMessage) {
                        openCompletePage(GoogleInAppBillingV3Controller.getFailedErrorUrl());
                    }

                    // Sets the SDK cookies before loading the page, so they are in place for that
                    // request. If either step throws SDKException, the page is not shown and only
                    // a log entry remains.
                    private void openCompletePage(String state) {
                        try {
                            LoginControllerBase.getInstance().setSdkCookies();
                            String url = ServerConfig.getInstance().getSpWebBaseUrl() + state;
                            loadUrlWithoutListener(url);
                        } catch (SDKException e) {
                            Logger.severe(AdOfferWallWebViewClient.class.getSimpleName(), "cannot show coin purchase complete page.", e);
                        }
                    }

                });
            } else {
                // The older flow has no result callback; every dialog dismissal loads the fixed
                // /_coin_iab_done page.
                GoogleInAppBillingController.getInstance().requestPurchase(orderId, productId, unitPrice, new Service.OnDialogComplete() {
                    @Override
                    public final void onDismiss() {
                        // Open complete page.
                        try {
                            LoginControllerBase.getInstance().setSdkCookies();
                            String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_iab_done";
                            loadUrlWithoutListener(url);
                        } catch (SDKException e) {
                            Logger.severe(AdOfferWallWebViewClient.class.getSimpleName(), "cannot show coin purchase complete page.", e);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected final void onTstorePurchase(String url) throws SDKException {
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "urlBundle=" + urlBundle);
        // Requires t_id in the query; the other values go to the store controller as read.
        if (urlBundle.containsKey("t_id")) {
            String appId = urlBundle.getString("app_id");
            String productId = urlBundle.getString("product_id");
            String tId = urlBundle.getString("t_id");
            String price = urlBundle.getString("price");

            String bpIp = urlBundle.getString("bp_ip");
            // Integer.parseInt requires bp_port to be a decimal integer; a missing or non-numeric
            // value throws NumberFormatException out of this method before any purchase starts.
            int bpPort = Integer.parseInt(urlBundle.getString("bp_port"));

            KRTStoreController.getInstance().purchaseItem(appId, productId, tId, price, bpIp, bpPort, new KRTStoreController.OnPurchaseComplete() {
                @Override
                public final void onSuccess(int gold) {
                    // Open complete page.
                    try {
                        LoginControllerBase.getInstance().setSdkCookies();
                        String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_done";
                        // The gold count from the store becomes the status query value; for
                        // example, gold 120 gives .../_coin_done?type=1&status=120.
                        String result = url + "?type=1&status=" + String.valueOf(gold);

                        loadUrlWithoutListener(result);
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public final void onError(com.ralnevan.android.Error error) {
                    Logger.warn(AdOfferWallWebViewClient.class.getSimpleName(), "Cannot complete T Store purchase:" + error);
                    // A failed purchase closes the offer wall instead of loading a result page.
                    closeWindow();
                }
            });
        }
    }

    @Override
    public final void onOllehPurchase(String url) {
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.debug(AdOfferWallWebViewClient.class.getSimpleName(), "urlBundle=" + urlBundle);
        // Requires di_id in the query; on success it loads a completion page in the same format as
        // onTstorePurchase.
        if (urlBundle.containsKey("di_id")) {
            String userId = urlBundle.getString("user_id");
            String appId = urlBundle.getString("app_id");
            String ollehAppId = urlBundle.getString("olleh_app_id");
            String diId = urlBundle.getString("di_id");

            KROllehController.getInstance().purchaseItem(userId, appId, ollehAppId, diId, new KROllehController.OnPurchaseComplete() {
                @Override
                public final void onSuccess(int gold) {
                    // Open complete page.
                    try {
                        LoginControllerBase.getInstance().setSdkCookies();
                        String url = ServerConfig.getInstance().getSpWebBaseUrl() + "/_coin_done";
                        String result = url + "?type=1&status=" + String.valueOf(gold);
                        loadUrlWithoutListener(result);
                    } catch (SDKException e) {
                        Logger.severe(AdOfferWallWebViewClient.class.getSimpleName(), "cannot show coin purchase complete page.", e);
                    }
                }

                @Override
                public final void onError(com.ralnevan.android.Error error) {
                    Logger.warn(AdOfferWallWebViewClient.class.getSimpleName(), "Cannot complete Olleh purchase:" + error);
                    closeWindow();
                }
            });
        }
    }

    @Override
    protected final void handleMailtoLink(String url) {
        // Builds an ACTION_SENDTO intent with the raw mailto URI and starts it through the proxy
        // activity from the callback's activity.
        Intent sendMail = new Intent();
        sendMail.setAction(Intent.ACTION_SENDTO);
        sendMail.setData(Uri.parse(url));
        RalnevanProxyActivity.startActivityViaProxy(offerWallCallback.getActivity(), sendMail);
    }

    @Override
    protected final void onNotificationNumUpdate(int number, int visibility) throws SDKException {
        // The widget and loading view are fetched anew for each use and are null when the callback
        // is absent or returns none.
        if (currentWidget() != null) {
            currentWidget().setCount(number);
        }
        if (currentLoadingView() != null) {
            // Any positive visibility value shows the loading image. Zero or a negative value
            // makes it INVISIBLE, which, unlike GONE, keeps its layout space.
            if (visibility > 0) {
                currentLoadingView().setVisibility(View.VISIBLE);
            } else {
                currentLoadingView().setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected final void handleMinimailSent() {
        // Both the sent-minimail and written-diary events just close the window.
        closeWindow();
    }

    @Override
    protected final void handleDiaryWritten() {
        closeWindow();
    }

    /**
     * Maps the base class's page hooks, which the parent leaves empty, onto the loading indicator.
     */
    @Override
    protected final void onPageStart() {
        notifyLoadStarted();
    }

    @Override
    protected final void onPageReset() {
        notifyLoadFinished();
    }

    /**
     * These helpers do nothing when offerWallCallback is null.
     */
    private void closeWindow() {
        if (offerWallCallback != null) {
            offerWallCallback.closeWindow();
        }
    }

    private void notifyLoadStarted() {
        if (offerWallCallback != null) {
            offerWallCallback.onLoadStarted();
        }
    }

    private void notifyLoadFinished() {
        if (offerWallCallback != null) {
            offerWallCallback.onLoadFinished();
        }
    }

    private NotificationWidget currentWidget() {
        return offerWallCallback != null ? offerWallCallback.getWidget() : null;
    }

    private ImageView currentLoadingView() {
        return offerWallCallback != null ? offerWallCallback.getLoadingView() : null;
    }
}
