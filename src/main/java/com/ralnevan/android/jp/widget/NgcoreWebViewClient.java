package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogManager;
import com.ralnevan.android.BaseWebViewClient;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;
import com.ralnevan.android.utils.UrlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the session, login, logout, purchase and notification hooks; this class owns
 * URL filtering, command dispatch and the timeout.
 */
public abstract class NgcoreWebViewClient extends BaseWebViewClient {

    /**
     * Callback invoked when the connection alert is dismissed.
     */
    public interface Callback {

        /**
         * Called when the alert's OK button is pressed.
         */
        public void onRetry();
    }

    /**
     * Read once from the WebView's settings in the constructor; in this class it is only logged.
     */
    private String userAgent;

    /**
     * The view that loadUrl, cancelLoading and the timeout act on, and the fallback for
     * loadBlankPage.
     */
    private WebView webView;

    /**
     * Timeout in milliseconds; 0 disables the timer because startTimeoutTimer only schedules when
     * this is positive. Errors, cancels, resets and a fired timeout all set it back to 0, so each
     * load that wants a timeout must call setTimeout again.
     */
    private int timeout = 0;

    /**
     * Passed to the connection alert when the timer fires; when null, pressing OK only closes the
     * alert.
     */
    private Callback timeoutCallback = null;

    /**
     * Replaced on every valid loadUrl call, possibly with null; it is told of intercepted URLs and
     * load errors.
     */
    protected UrlLoadListener listener = null;

    /**
     * Identifies the currently armed timer: a posted timeout runnable only acts while this still
     * equals the Handler it was posted to, so nulling or replacing it disarms a timeout that has
     * already fired.
     */
    Handler handler = null;

    Timer timer = null;

    /**
     * When true at onPageFinished, a fresh 3000 ms timer is armed and the flag cleared; commands,
     * errors, cancels and resets clear it.
     */
    private boolean restartPending = false;

    public NgcoreWebViewClient(WebView webView) {
        super();
        this.webView = webView;
        this.userAgent = this.webView.getSettings().getUserAgentString();
        Logger.debug("JPWebViewClient", "mUserAgent=" + this.userAgent);
        this.timeout = 0;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        Logger.debug("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);

        // Credentials the WebView already stores for this host and realm take priority; the debug
        // config is consulted only when none are stored.
        String[] credentials = webView.getHttpAuthUsernamePassword(host, realm);
        if (credentials == null) {
            Logger.warn("JPWebViewClient", "Http Auth is required");
            // With no debug config the request is cancelled, so the page gets no credentials.
            JSONObject config = Ralnevan.readInternalDebugConfig();
            if (config == null) {
                handler.cancel();
                Logger.debug("JPWebViewClient", "There is no development config");
            } else {
                try {
                    // A missing "basicAuth" array, or a missing host, realm, id or password key in
                    // any entry examined before a match, throws JSONException and cancels the
                    // whole request, even if a later entry would have matched.
                    JSONArray basicAuthArray = config.getJSONArray("basicAuth");
                    boolean authConfigFound = false;
                    for (int i = 0; i < basicAuthArray.length(); i++) {
                        JSONObject basicAuth = basicAuthArray.getJSONObject(i);
                        Logger.debug("JPWebViewClient", "Auth Candidate:" + basicAuth.optString("host") + ":"
                                + basicAuth.optString("realm"));
                        String tmpHost = basicAuth.getString("host");
                        String tmpRealm = basicAuth.getString("realm");
                        String userName = basicAuth.getString("id");
                        String password = basicAuth.getString("password");
                        // Host and realm must both match exactly and case-sensitively; the first
                        // matching entry wins.
                        if (tmpHost.equals(host) && tmpRealm.equals(realm)) {
                            handler.proceed(userName, password);
                            authConfigFound = true;
                            break;
                        }
                    }

                    // Every path ends in exactly one proceed or cancel on the handler, so the auth
                    // request never stays pending.
                    if (!authConfigFound) {
                        handler.cancel();
                        Logger.debug("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
                    }
                } catch (JSONException e) {
                    handler.cancel();
                    Logger.debug("JPWebViewClient", "cannot process HTTP Auth:", e);

                }
            }
        } else {
            // Index 0 is the user name and index 1 the password, in the order
            // WebView.getHttpAuthUsernamePassword returns them.
            String userName = credentials[0];
            String password = credentials[1];
            handler.proceed(userName, password);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);

        // The cookie lookups below only feed the debug log; they don't affect the decision.
        CookieManager cm = CookieManager.getInstance();
        Logger.debug("JPWebViewClient", "baseHost=" + getBaseHost());
        Logger.debug("JPWebViewClient", "CookieManager.getCookie()=" + cm.getCookie(getBaseHost() + "/"));
        Logger.debug("JPWebViewClient", "CookieManager.hasCookies()=" + cm.hasCookies());

        // The listener's return value is ignored, so it is notified but cannot veto the load.
        if (listener != null) {
            listener.shouldInterceptUrl(url);
        }

        // Command URLs are always consumed by returning true, even when a handler throws
        // SDKException, so the WebView never tries to navigate to them.
        if ((url != null) && url.startsWith("ngcore://")) {
            try {
                handleNgcoreCommand(view, url, null);
            } catch (SDKException e) {
                Logger.error("JPWebViewClient", "Unexpected exception is found.", e);
            }
            Logger.debug("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
            return true;
        } else if (url.startsWith("mailto:")) {
            handleMailtoLink(url);
            return true;
        }

        // The host is null for URLs without an authority, such as "about:blank"; it then becomes
        // "" and is checked like any other host.
        Uri uri = Uri.parse(url);

        String host = uri.getHost();
        if (host == null) {
            host = "";
        }
        boolean hostCheck = false;
        // If JPLoginController cannot be reached, hostCheck stays false and the URL is treated as
        // disallowed and redirected.
        try {
            hostCheck = JPLoginController.getInstance().isAllowedHost(host);
        } catch (SDKException e) {
            // ignore
        }
        if (!hostCheck) {
            try {
                String redirectTo = "http://" + getBaseHost() + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8");
                Logger.debug("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + url + " to " + redirectTo);
                loadUrl(redirectTo, null);
                return true;
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }

        Logger.debug("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);
        // Returning false lets the WebView load an allowed URL itself.
        return false;
    }

    /**
     * Falls back to "" when ServerConfig is not initialized, after logging the SDKException.
     */
    private static String getBaseHost() {
        try {
            return ServerConfig.getInstance().getSpWebDomain();
        } catch (SDKException e) {
            Logger.error("JPWebViewClient", "ServerConfig is not initialized.", e);
        }
        return "";
    }

    /**
     * A null view falls back to the field so callers can pass whatever view they have.
     */
    private void loadBlankPage(WebView wv) {
        if (wv == null) {
            wv = webView;
        }
        // Replaces whatever was partly loaded with an empty document after stopLoading.
        wv.loadData("<html></html>", "text/html", null);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug("JPWebViewClient", "onPageStarted=" + url);
        // An invalid URL is reported, stopped and blanked without arming the timer, calling
        // onPageStart or calling the superclass.
        if (!UrlParser.isValidPageUrl(url)) {
            Logger.severe("JPWebViewClient", "Could not load the url:" + url);
            if (listener != null) {
                listener.onLoadError("Could not load the url via the SDK.", url);
            }
            view.stopLoading();
            loadBlankPage(view);
            return;
        }

        // The timer is armed before the onPageStart hook runs; it does nothing while timeout is 0.
        startTimeoutTimer(timeout);
        onPageStart();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.debug("JPWebViewClient", "onLoadResource=" + url);
        // Every subresource is checked too; one invalid resource URL aborts and blanks the whole
        // page.
        if (!UrlParser.isValidPageUrl(url)) {
            Logger.severe("JPWebViewClient", "Could not load the resource url:" + url);
            if (listener != null) {
                listener.onLoadError("Could not load the resource url via the SDK.", url);
            }
            view.stopLoading();
            loadBlankPage(view);
            return;
        }

        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("JPWebViewClient", "onPageFinished.url=" + url);

        super.onPageFinished(view, url);

        // must apply to cookie to the persistent DB.
        CookieSyncManager.getInstance().sync();

        // onPageReset runs before the timer is cancelled, matching the order on the error and
        // cancel paths.
        onPageReset();

        cancelTimeoutTimer();
        // The 3000 ms here is only the delay: startTimeoutTimer still checks the timeout field, so
        // the restart only arms if timeout is positive.
        if (restartPending) {
            startTimeoutTimer(3000);
            restartPending = false;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Clears the timer, the timeout and restartPending, so later page starts in this WebView
        // arm nothing until setTimeout is called again.
        Logger.severe("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
        Logger.debug("JPWebViewClient", " in " + failingUrl);
        if (listener != null) {
            listener.onLoadError(description, failingUrl);
        }

        onPageReset();

        // cancel timer
        cancelTimeoutTimer();
        timeout = 0;
        restartPending = false;

        return;
    }

    /**
     * Shows the connection alert with no retry action.
     */
    protected final void showConnectionError() {
        showConnectionAlert(null);
    }

    final void showConnectionAlert(final Callback callback) {
        // The alert text and title are looked up in StringResources using these literal strings as
        // keys.
        final String message = StringResources.getString("インター" +
                "ネット接続を確認してください。" +
                "インターネット接続が有効な場" +
                "合、時間をおいてから" +
                "お試しください。");

        try {
            // If AlertDialogManager throws SDKException, the error is only logged and no alert
            // appears.
            AlertDialogManager.getInstance().showAlert(StringResources.getString("サーバー接続エラー"), message, "OK",
                    new AlertDialogManager.DialogButtonCallback() {

                        @Override
                        public final void onConfirm() {
                            // With a null callback, OK simply closes the alert.
                            if (callback != null) {
                                callback.onRetry();
                            }
                        }
                    });
        } catch (SDKException e) {
            Logger.error("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
        }
    }

    /**
     * Takes effect the next time the timer is armed, which is at the next onPageStarted, not for a
     * load already running.
     */
    public final void setTimeout(int aTimeout) {
        timeout = aTimeout;
    }

    public final void setTimeoutCallback(Callback callback) {
        timeoutCallback = callback;
    }

    /**
     * Load URL without listener
     *
     * @param url
     *            target url
     */
    public final void loadUrlWithoutListener(String url) {
        // Passing null also clears any listener kept from an earlier load.
        loadUrl(url, null);
    }

    /**
     * Load URL.
     *
     * @param url
     *            the url
     * @param listener
     *            the listener, may be null.
     */
    @Override
    public void loadUrl(final String url, UrlLoadListener listener) {
        // An invalid URL is reported to the listener given here; the stored listener and the
        // WebView are left untouched.
        if (!UrlParser.isValidUrl(url)) {
            Logger.severe("JPWebViewClient", "Could not load the url:" + url);
            if (listener != null) {
                listener.onLoadError("Could not load the url via the SDK.", url);
            }

            return;
        }

        // The listener is stored before the load is posted so that callbacks from this load reach
        // it.
        this.listener = listener;
        try {
            Logger.debug("JPWebViewClient", "loadUrl.url=" + url);
            // WebView calls must run on the UI thread, so the load is posted to the current
            // activity; any exception while doing so resets all timer state and shows the
            // connection alert.
            ActivityStateManager.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            Logger.error("JPWebViewClient", "loadUrl Error", e);

            onPageReset();
            cancelTimeoutTimer();
            timeout = 0;
            restartPending = false;

            showConnectionAlert(null);
        }
    }

    /**
     * Timer state is reset at once on the caller's thread; only stopLoading is posted to the UI
     * thread.
     */
    public void cancelLoading() {
        onPageReset();
        cancelTimeoutTimer();
        timeout = 0;
        restartPending = false;

        if (webView != null) {
            ActivityStateManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                }
            });
        }
    }

    /**
     * The same state reset as cancelLoading, without stopping the WebView.
     */
    public void resetState() {
        onPageReset();
        cancelTimeoutTimer();
        timeout = 0;
        restartPending = false;
    }

    /*
     * Schedules a timer that stops loading and shows the connection alert after the given milliseconds,
     * if a timeout has been set.
     */
    private synchronized void startTimeoutTimer(int time) {
        Logger.info("JPWebViewClient", "kick Webview timeout:" + time + "msec");
        // Cancelling first keeps at most one timer armed at a time.
        if (timer != null) {
            cancelTimeoutTimer();
        }

        // The gate is the timeout field, not the time argument, so setTimeout(0) disables even the
        // 3000 ms restart.
        if (timeout > 0) {
            // new Handler() binds to the calling thread's Looper; onPageStarted runs on the UI
            // thread, so the timeout runnable runs there too.
            final Handler current = new Handler();
            handler = current;
            // The Timer runs on its own non-daemon thread; the TimerTask only posts back to the
            // Handler, so the WebView and dialog are touched on the Handler's thread.
            timer = new Timer(false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    current.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cancelled or restarted after the timer fired: this timeout no longer counts.
                            if (handler != current) {
                                return;
                            }
                            Logger.error("JPWebViewClient", "Webview loading timeout");
                            Logger.debug("JPWebViewClient", " in " + webView.getUrl());
                            // Loading stops before the alert so the page cannot finish behind it;
                            // the state is then cleared so onPageFinished does not rearm.
                            webView.stopLoading();
                            showConnectionAlert(timeoutCallback);
                            cancelTimeoutTimer();
                            setTimeout(0);
                            setRestartPending(false);
                        }
                    });
                }
            }, time);
        }
    }

    /**
     * Synchronized with startTimeoutTimer; nulling handler also disarms a timeout runnable already
     * posted but not yet run.
     */
    private synchronized void cancelTimeoutTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            handler = null;
            timer = null;
        }
    }

    /**
     * The abstract hooks below get the full command URL from handleNgcoreCommand; an SDKException
     * they throw is logged by shouldOverrideUrlLoading.
     */
    protected abstract void onNotificationNumUpdate(int numNotification, int numGameNotification)
            throws SDKException;

    protected abstract void onSessionCallback(String url) throws SDKException;

    protected abstract void onOauthCallback(String url) throws SDKException;

    /**
     * Called from onPageStarted for valid URLs, after the timer is armed.
     */
    protected abstract void onPageStart();

    protected abstract void onLoginSession(String url) throws SDKException;

    /**
     * Called on page finish, load error, a failed loadUrl, cancelLoading and resetState to clear
     * the subclass's per-page state.
     */
    protected abstract void onPageReset();

    protected abstract void onLoginCancel(String url) throws SDKException;

    protected abstract void onLogout(String url) throws SDKException;

    protected abstract void onIabPurchase(String url) throws SDKException;

    protected abstract void onTstorePurchase(String url) throws SDKException;

    protected abstract void onOllehPurchase(String url) throws SDKException;

    /**
     * Read at the next onPageFinished to decide whether to arm the 3000 ms follow-up timer.
     */
    public final void setRestartPending(boolean restartPending) {
        this.restartPending = restartPending;
    }

    protected void handleNgcoreCommand(WebView webView, String url, Bundle msg) throws SDKException {
        Logger.debug("JPWebViewClient", "handleNgcoreCommand command=" + url);
        // Any command means the page responded, so the timeout and any pending restart are dropped
        // before dispatching.
        cancelTimeoutTimer();
        restartPending = false;

        // Commands are matched by prefix in this order and only the first match runs; unmatched
        // commands are ignored.
        if (url.startsWith("ngcore:///session_callback")) {
            onSessionCallback(url);
        } else if (url.startsWith("ngcore:///oauth_callback")) {
            onOauthCallback(url);
        } else if (url.startsWith("ngcore:///login_session")) {
            onLoginSession(url);
        } else if (url.startsWith("ngcore:///login_cancel")) {
            onLoginCancel(url);
        } else if (url.startsWith("ngcore:///logout")) {
            onLogout(url);
        } else if (url.startsWith("ngcore:///out")) {
            handleOutCommand(url);
        } else if (url.startsWith("ngcore:///can_launch")) {
            handleCanLaunch(webView, url);
        } else if (url.startsWith("ngcore:///iab_purchase")) {
            onIabPurchase(url);
        } else if (url.startsWith("ngcore:///kr_tstore_purchase")) {
            onTstorePurchase(url);
        } else if (url.startsWith("ngcore:///kr_olleh_purchase")) {
            onOllehPurchase(url);
        } else if (url.startsWith("ngcore:///get_account")) {
            handleGetAccount(webView);
        } else if (url.startsWith("ngcore:///webview_api")) {
            HashMap<String, String> params = parseFragment(Uri.parse(url).getEncodedFragment());
            String command = params.get("command");
            if (command != null && command.equals("can_execute_onetime_command")) {
                this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
            }
        } else if (url.startsWith("ngcore:///open_with_new_view")) {
            HashMap<String, String> params = parseFragment(Uri.parse(url).getEncodedFragment());
            String openUrl = params.get("url");
            if (openUrl != null) {
                // The URL opens in this same WebView through loadUrl, with no listener.
                loadUrl(openUrl, null);
            }
        } else if (url.startsWith("ngcore:///notification_num_update")) {
            HashMap<String, String> params = parseFragment(Uri.parse(url).getEncodedFragment());
            String numStr = params.get("num");
            // "num" must be a decimal integer; "num_game" is optional and defaults to 0 when
            // absent or empty, so "#num=3" gives (3, 0) and "#num=3&num_game=1" gives (3, 1).
            int num = Integer.parseInt(numStr);

            String numGameStr = params.get("num_game");
            int numGame = 0;
            if ((numGameStr != null) && (numGameStr.length() > 0)) {
                numGame = Integer.parseInt(numGameStr);
            }
            onNotificationNumUpdate(num, numGame);
        } else if (url.startsWith("ngcore:///minimail_sent")) {
            handleMinimailSent();
        } else if (url.startsWith("ngcore:///diary_written")) {
            handleDiaryWritten();
        } else if (url.startsWith("ngcore:///get_local_files")) {
            handleGetLocalFiles(webView, url);
        } else if (url.startsWith("ngcore:///login_sdk_out_callback")) {
            onLoginSdkOutCallback(url);
        }
    }

    /**
     * Returns the comma-separated values of one fragment key, for example "x#scope=a,b" and key
     * "scope" give ["a", "b"]. The list is empty for a null URL, a missing fragment or a missing
     * key. String.split drops trailing empties, so "a,,b," gives ["a", "", "b"].
     */
    protected static ArrayList<String> getFragmentList(String url, String keyName) throws SDKException {
        ArrayList<String> fragmentList = new ArrayList<String>();
        if (url != null) {
            Uri uri = Uri.parse(url);
            HashMap<String, String> params = null;
            if (uri.getEncodedFragment() != null) {
                params = parseFragment(uri.getEncodedFragment());
            }

            String keyList = null;
            if (params != null) {
                keyList = params.get(keyName);
            }

            if (keyList != null) {
                String[] scopes = keyList.split(",");
                for (int i = 0; i < scopes.length; i++) {
                    fragmentList.add(scopes[i]);
                }
            }
        } else {
            Logger.info("JPWebViewClient", "URL is null");
        }
        return fragmentList;
    }

    /**
     * Returns null for a null fragment. Pairs split on "&" and then "=", and only pairs with
     * exactly one "=" are kept, so "a=1&b&c=x=y&d=" yields {a=1}. Keys and values are decoded
     * after splitting, so an encoded "%26" or "%3D" survives inside a value. A repeated key keeps
     * its last value.
     */
    protected static HashMap<String, String> parseFragment(String fragment) {
        HashMap<String, String> ret = null;

        if (fragment == null) {
            ret = null;
        } else {
            ret = new HashMap<String, String>();
            String[] kvs = fragment.split("&");
            for (String kv : kvs) {
                String[] split = kv.split("=");
                if (split.length == 2) {
                    ret.put(Uri.decode(split[0]), Uri.decode(split[1]));
                }
            }
        }

        return ret;
    }

    /**
     * Replies can_launch(n) to the page: 0 when nothing can open "url", otherwise the 1-based
     * position of the first listed package that can. Without "packages", any handler gives 1. For
     * example, "packages=a.x:b.y" with only b.y installed gives 2. Without a "url" parameter there
     * is no reply.
     */
    private static void handleCanLaunch(WebView webView, String url) {
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.debug("JPWebViewClient", "urlBundle=" + urlBundle);

        int canLaunch = 0;
        if (urlBundle.containsKey("url")) {
            String targetUrl = urlBundle.getString("url");

            Uri uri = Uri.parse(targetUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            List<ResolveInfo> installAppList = ActivityStateManager.getInstance().getActivity().getPackageManager()
                    .queryIntentActivities(intent, 0);
            Logger.info("JPWebViewClient", "installAppList" + installAppList);

            List<String> packageNameList = new ArrayList<String>();

            for (ResolveInfo info : installAppList) {
                packageNameList.add(info.activityInfo.packageName);
            }

            String[] packages = null;
            if (urlBundle.containsKey("packages")) {
                String packagesStr = urlBundle.getString("packages");
                if ((packagesStr != null) && packagesStr.length() > 0) {
                    // Package names are colon-separated; an empty value counts as no list.
                    packages = packagesStr.split(":");
                }
            }

            if (packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    Logger.info("JPWebViewClient", "packageName=" + packages[i]);
                    if (packageNameList.contains(packages[i])) {
                        canLaunch = i + 1;
                        break;
                    }
                }
            } else {
                if (packageNameList.size() > 0) {
                    canLaunch = 1;
                }
            }

            url = "javascript:can_launch(" + canLaunch + ");";
            webView.loadUrl(url);
            Logger.debug("JPWebViewClient", "loading url:" + url);
        }
    }

    /**
     * Opens an external URL from the "url" query parameter in another app through
     * RalnevanProxyActivity, restricted to the listed "packages" when given; a missing "url" does
     * nothing.
     */
    protected void handleOutCommand(String url) throws SDKException {
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.debug("JPWebViewClient", "urlBundle=" + urlBundle);

        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityStateManager.getInstance().getActivity();

            String targetUrl = urlBundle.getString("url");

            Uri uri = Uri.parse(targetUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            String gameId = GameSettings.getInstance().getAppId();
            if (intent.getScheme().equals("ralnevan-jp")) {
                uri = Uri.parse(targetUrl + "&packageName=" + activity.getComponentName().getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
            } else if (intent.getScheme().equals("ralnevan-kr-"
                    + gameId)
                    || intent.getScheme().equals("ralnevan-jp-"
                    + gameId)) {

                // For the game-specific schemes, an open dashboard is dismissed and the intent is
                // still launched below. Otherwise the "-jp-" scheme logs the user out and returns
                // without launching, while the "-kr-" scheme goes on to launch.
                Activity currentActivity = ActivityStateManager.getInstance().getTopActivity();
                if (currentActivity != null
                        && currentActivity.getLocalClassName().equals(
                        RalnevanDashboardActivity.class.getCanonicalName())) {
                    RalnevanDashboardActivity activityImpl = (RalnevanDashboardActivity) currentActivity;
                    activityImpl.dismissActivity();
                } else if (intent.getScheme().equals("ralnevan-jp-"
                        + gameId)) {
                    // log out of the current session instead of leaving the app
                    try {
                        LoginControllerBase controller = LoginControllerBase.getInstance();
                        // The session is reset before the controller's logout is called.
                        UserSession.getInstance().reset();
                        controller.logout(null);
                    } catch (SDKException e) {
                        Logger.error("JPWebViewClient", "Ralnevan system is not ready.", e);
                    }
                    return;
                }
            }

            Logger.debug("JPWebViewClient", "handleNgcoreCommand out uri=" + uri);
            Logger.debug("JPWebViewClient", "handleNgcoreCommand out intent=" + intent);
            // Only activities that can resolve the intent count as installed candidates.
            List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(
                    intent,
                    0);
            Logger.info("JPWebViewClient", "installAppList" + installAppList);

            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo info : installAppList) {
                packageNameList.add(info.activityInfo.packageName);
                Logger.info("JPWebViewClient", " packageNameList.add(" + info.activityInfo.packageName);
            }

            String[] packages = null;
            if (urlBundle.containsKey("packages")) {
                String packagesStr = urlBundle.getString("packages");
                if ((packagesStr != null) && packagesStr.length() > 0) {
                    packages = packagesStr.split(":");
                }
            }

            // The first listed package that can handle the intent is launched explicitly via
            // setPackage; if none can, a toast is shown. Without a list, the intent launches as
            // long as any app can handle it.
            if (packages != null) {
                boolean activityFound = false;
                for (int i = 0; i < packages.length; i++) {
                    Logger.info("JPWebViewClient", "startActivity packageName=" + packages[i]);
                    if (packageNameList.contains(packages[i])) {
                        Logger.info("JPWebViewClient", "startActivity packageName found");
                        activityFound = true;
                        intent.setPackage(packages[i]);
                        RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                        break;
                    }
                }
                if (!activityFound) {
                    Logger.info("JPWebViewClient", "No available activity for" + intent);
                    // The toast text is looked up in StringResources using the literal string as
                    // its key.
                    Toast.makeText(
                            activity,
                            StringResources.getString("端末に該当アプリが設置されていません。"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (packageNameList.size() > 0) {
                    RalnevanProxyActivity.startActivityViaProxy(activity, intent);
                } else {
                    Logger.info("JPWebViewClient", "No available activity for" + intent);
                    Toast.makeText(
                            activity,
                            StringResources.getString("端末に該当アプリが設置されていません。"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Replies get_account with the escaped name of the first account of type "com.google". With no
     * such account, or when reading accounts throws SecurityException, the page gets no reply.
     */
    private static void handleGetAccount(WebView webView) throws SDKException {
        android.accounts.Account result = null;
        try {
            android.accounts.AccountManager manager = android.accounts.AccountManager.get(ActivityStateManager
                    .getInstance().getActivity().getApplicationContext());
            android.accounts.Account[] accounts = manager.getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                android.accounts.Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    result = account;
                    webView.loadUrl("javascript:get_account('" + escapeJsString(result.name) + "');");
                    break;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * "names" is a comma list such as "login_img.png, icon.jpg", and each trimmed name must
     * contain exactly one dot. A bad name stops processing of all the names after it. Each file is
     * answered with setLocalFile, passing a data URL or null when no drawable is found.
     */
    private static void handleGetLocalFiles(WebView webView, String url) throws SDKException {

        Context context = webView.getContext();

        Bundle params = UrlParser.parseQuery(url);
        String files = params.getString("names");
        if (files == null) {
            Logger.warn("JPWebViewClient", "Failed to get image files' name");
            return;
        } else {
            String[] imgNames = files.split(",");
            for (String fileName : imgNames) {
                fileName = fileName.trim();
                // The argument is a regex, so the dot is escaped to split on a literal ".".
                String[] seq = fileName.split("\\.");
                if (seq == null || seq.length != 2) {
                    Logger.warn("JPWebViewClient", "Failed to get image file's name");
                    return;
                }

                String resName = seq[0];
                boolean enableLandscapeImage = resName.equals("login_img") || resName.equals("nickname_img");
                String ext = seq[1];

                int resId = 0;
                // Example: "login_img.png" on a tablet in landscape looks up drawable
                // "ralnevan_custom_login_img_tablet_landscape"; only login_img and nickname_img
                // get the landscape suffix.
                resName = "ralnevan_custom_" + resName;
                if (DeviceUtils.isTablet()) {
                    resName += "_tablet";
                }
                if (DeviceUtils.isLandscape() && enableLandscapeImage) {
                    resName += "_landscape";
                }

                // getIdentifier returns 0 when no such drawable exists, which makes
                // encodeResourceToBase64 return null.
                resId = context.getResources().getIdentifier(resName, "drawable",
                        context.getPackageName());

                String base64 = encodeResourceToBase64(context.getResources(), resId);

                if (base64 == null) {
                    webView.loadUrl("javascript:setLocalFile('" + escapeJsString(fileName) + "', null)");
                } else {
                    // Builds "data:image/<ext>;base64,<data>", for example
                    // "data:image/png;base64,..." for a .png name.
                    webView.loadUrl("javascript:setLocalFile('" + escapeJsString(fileName) + "', 'data:image/"
                            + escapeJsString(ext) + ";base64," + base64 + "')");

                }
            }
        }

    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 128 && (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '@')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for null resources or id 0; otherwise it reads the raw resource into a buffer
     * sized by available() and Base64-encodes it.
     */
    private static String encodeResourceToBase64(Resources resources, int drawableId) {

        String base64 = null;

        byte[] buffer = null;
        if (resources != null && drawableId != 0) {
            InputStream inputStream = resources.openRawResource(drawableId);

            if (inputStream != null) {
                try {
                    buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (buffer != null) {
                // NO_WRAP keeps the output on one line, as needed inside a single javascript: URL
                // string.
                base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
            }
        } else {
            Logger.warn("JPWebViewClient", "Invalid resource.");
        }
        return base64;
    }

    /**
     * The default implementation only logs; subclasses that show mailto links override it.
     */
    protected void handleMailtoLink(String url) {
        // handleMailtoLink NEED TO OVERRIDE!
        Logger.error("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
    }

    /**
     * The default implementation only logs; subclasses override it to react to the minimail_sent
     * command.
     */
    protected void handleMinimailSent() {
        Logger.error("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");
    }

    /**
     * The default implementation only logs; subclasses override it to react to the diary_written
     * command.
     */
    protected void handleDiaryWritten() {
        Logger.error("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");
    }

    protected abstract void onLoginSdkOutCallback(String url) throws SDKException;

    /**
     * A no-op listener for callers that need a non-null UrlLoadListener: it intercepts nothing and
     * ignores load errors.
     */
    public static class EmptyListener implements UrlLoadListener {

        @Override
        public boolean shouldInterceptUrl(String url) {
            return false;
        }

        @Override
        public void onLoadError(String message, String url) {
        }
    }
}
