/*
 * Drives the SDK's platform login through a web dialog. It signs requests to the server's login
 * endpoints with OAuth, loads them in LoginDialog, and reacts to the callback URLs those pages
 * redirect to. handleLoginUrl and handleTokenUpdateResponse store what the callbacks carry in
 * UserSession. setAuthToken then stores the token, starts a timer that renews it at three quarters
 * of its lifetime, and tells platform listeners once per login sequence that login completed. A
 * remember-me token lives in a shared key-value store so other installed apps can reuse it. Shared
 * flags such as waitingLoginComplete, resumed, pendingLoginComplete and showInfoView tie lifecycle
 * callbacks, proxy URL commands and login steps together, so their order matters.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.PageLoader;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.analytics.DuidToken;
import com.ralnevan.android.http.ApiResponseHandler;
import com.ralnevan.android.http.AsyncResponseHandler;
import com.ralnevan.android.http.BaseHttpClient;
import com.ralnevan.android.http.HttpRequest;
import com.ralnevan.android.http.JsonRpcHttpClient;
import com.ralnevan.android.http.cookie.PersistentCookieStore;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.dialog.WebDialog;
import com.ralnevan.android.login.LoginStateManager;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HashUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.RemoteApi;
import com.ralnevan.android.utils.UrlParser;
import com.ralnevan.android.utils.apptoappsso.RecentAppsList;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.KeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * login controller implements platform specific methods.
 * 
 */
public final class JPLoginController extends LoginControllerBase {

    private static final String   TAG                     = "JPLoginController";
    /**
     * Query parameter names used when building login and SSO URLs and when reading URL commands
     * and SSO responses; changing a value changes both what the server receives and what is parsed
     * back.
     */
    public static String          userUpgradableParam     = "user_upgradable";
    public static String          skipBrowserSsoParam     = "skip_browser_sso";
    public static String          redirectUriParam        = "redirect_uri";
    public static String          ssoParam                = "sso";
    public static String          tokenParam              = "token";
    public static String          providerParam           = "provider";
    public static String          rememberMeTokenParam    = "remember_me_token";
    public static String          bundleSeedIdParam       = "bundle_seed_id";

    /**
     * Renewal timer and the Handler its tasks post to; startTokenUpdater creates both together and
     * stopTokenUpdater clears both together.
     */
    Handler tokenUpdateHandler = null;
    Timer tokenUpdateTimer = null;
    
    /**
     * Created by showSplashScreen and null until then, so every use checks for null first.
     */
    private SplashScreen splashScreen = null;
    /**
     * Starts false and is raised by markNeedsReload.
     */
    boolean pendingReload = false;
    /**
     * Raised by parseFeedbacks when the server asks for a remote notification token update;
     * cleared once setAuthToken or its registration receiver has sent the registration id.
     */
    boolean pendingTokenUpdateRegistration;

    /**
     * Kept so that a receiver left from an earlier setAuthToken call can be unregistered before a
     * new one is registered.
     */
    BroadcastReceiver registrationReceiver;
    private boolean resumed; // always false at creation on login (no resuming)
    /**
     * True when the activity came back from the dashboard, read in onResume; it suppresses the
     * info view and is reset at the end of each handleLoginUrl call.
     */
    private boolean fromDashboard;
    /**
     * Set by the /login_complete URL command; the next onResume finishes the login because of it
     * and then clears it.
     */
    private boolean pendingLoginComplete;
    /**
     * Together with outgoingUrl, set by handleSdkOutCallback so that the next setAuthToken opens
     * that URL instead of reporting login complete.
     */
    private boolean launchBrowserOnTokenUpdate;
    private String outgoingUrl;

    /**
     * Hosts from the server's allowed_hosts list; a host matches an entry when it is equal to it
     * or is a dot-separated subdomain of it.
     */
    private List<String> allowedHosts;
    /**
     * Built lazily by isAllowedHost from the server domain; empty until the first check.
     */
    private List<String> allowedHostCandidates;
    /**
     * Popup for the info view page; recreated for each new activity in setUpLoginDialog.
     */
    private WebDialog webDialog;
    /**
     * Decides whether startLoginFlow shows the info view popup instead of the login page. It is
     * computed in handleLoginUrl and cleared when the popup is dismissed and on logout.
     */
    private boolean showInfoView;
    private String infoViewUrl;

    /**
     * Progress of the current login sequence; handleLoginUrl reads the previous value to decide
     * whether a no_reload parameter is honoured.
     */
    private LoginState loginState;
    
    /**
     * Store for the remember-me token; the token helpers create it lazily from the application
     * context.
     */
    KeyValueStore keyValueStore;
    /**
     * Set from the /from_aff_app_launch command and sent to the server as skip_browser_sso=1 or 0
     * on login and SSO URLs.
     */
    private boolean fromAffAppLaunch;
    /**
     * Gate for notifyLoginComplete. It is raised when a login sequence starts and cleared after
     * listeners are told, so later token renewals do not report login again.
     */
    private boolean waitingLoginComplete;

    /**
     * Dialog that loads every signed login request; it is bound to the current activity and
     * replaced when a different activity resumes.
     */
    private LoginDialog loginDialog;
    /**
     * Cached remember-me token, loaded at construction and refreshed after a token update and when
     * a login page fetches one. Korea region token requests send this cached value.
     */
    private Token rememberMeToken;
    /**
     * Constructs new instance
     * 
     * @throws SDKException
     */
    public JPLoginController() throws SDKException {
        Logger.verbose(TAG, "constructor of JPLoginController called");
        final Activity activity = ActivityStateManager.getInstance().getActivity();
        // The dialogs must exist before anything loads a URL, so they are created first for the
        // current activity.
        setUpLoginDialog(activity);
        pendingTokenUpdateRegistration = false;
        resumed = false;
        fromDashboard = false;
        pendingLoginComplete = false;
        launchBrowserOnTokenUpdate = false;
        outgoingUrl = null;
        // Cookies are set up front so the first request already carries the device and game
        // identifiers; setSdkCookies returns early when ServerConfig is not ready.
        setSdkCookies();
        waitingLoginComplete = false;
        allowedHosts = new ArrayList<String>();
        allowedHostCandidates = new ArrayList<String>();
        loginState = LoginState.NOT_IN_SEQUENCE;
        fromAffAppLaunch = false;
        rememberMeToken = loadRememberMeToken();

        // When another activity resumes, the dialogs are rebuilt for it because a dialog is tied
        // to the context it was created with; a splash paused in onPause is resumed here.
        ActivityStateManager.ActivityListener listener = new ActivityStateManager.ActivityListenerAdapter() {
            Activity lastActivity = activity;

            @Override
            public void onActivityResumed(Activity resumedActivity) {
                if (lastActivity != resumedActivity) {
                    lastActivity = resumedActivity;
                    try {
                        setUpLoginDialog(resumedActivity);
                    } catch (SDKException e) {
                        Logger.warn(TAG, "cannot setup LoginDialog.", e);
                    }
                }
                if (splashScreen != null && splashScreen.getState() == SplashScreen.STATE_PAUSING) {
                    splashScreen.resume();
                }
            }
        };
        ActivityStateManager.getInstance().addListener(listener);

        IntentFilter loginIntentFilter = new IntentFilter();
        loginIntentFilter.addAction(RalnevanProxyActivity.getBroadcastAction());
        
        /*
         * This broadcast receiver handles URL commands forwarded by
         * RalnevanProxyActivity.
         */
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Commands arrive as a URL whose path selects the action, for example path
                // /sso_response with token, redirect_uri and provider in the query.
                String urlCommand = intent.getStringExtra("url_command");
                if (urlCommand == null) {
                        Logger.debug(TAG, "Cannot get url_command");
                } else {
                    Uri urlCommandUri = Uri.parse(urlCommand);
                    String path = urlCommandUri.getPath();
                    if (path == null) {
                        Logger.debug(TAG, "Cannot get path");
                    } else {
                        // Checking login complete
                        if (path.equals("/login_complete")) {
                            // Clearing resumed keeps the next onResume from sending _sdk_chk2, and
                            // pendingLoginComplete makes it finish the login instead.
                            resumed = false;
                            pendingLoginComplete = true;
                        } else if (path.equals("/sso_response")) {
                            // resumed is cleared for the same reason as for login_complete; the
                            // response is then checked and loaded by handleSsoResponse.
                            resumed = false;
                            String redirectUri = urlCommandUri.getQueryParameter(redirectUriParam);
                            String token = urlCommandUri.getQueryParameter(tokenParam);
                            String provider = urlCommandUri.getQueryParameter(providerParam);
                            handleSsoResponse(redirectUri, token, provider);
                        }
                        
                        // Only the exact value 1 enables skipping browser SSO; a missing or
                        // different value turns it off.
                        if (path.equals("/from_aff_app_launch")) {
                            String skipKey = urlCommandUri
                                    .getQueryParameter(skipBrowserSsoParam);
                            if  ("1".equals(skipKey)) {
                                fromAffAppLaunch = true;
                            } else {
                                fromAffAppLaunch = false;
                            }
                        }
                    }
                }
            }
        }, loginIntentFilter);
    }

    /**
     * Dismisses any dialog still showing for the previous context before creating new ones for the
     * given context. The login dialog starts non-cancelable, and startLoginFlow sets its
     * cancelable state on each call.
     */
    public void setUpLoginDialog(Context context) throws SDKException{
        Logger.debug(TAG, "setting up LoginDialog for " + context);
        if( loginDialog != null && loginDialog.isShowing() ){
            loginDialog.dismiss();
        }
        loginDialog = new LoginDialog(context);
        loginDialog.setCancelable(false);
        if( webDialog != null && webDialog.isShowing() ){
            webDialog.dismiss();
        }
        webDialog = new WebDialog(context);
    }

    /**
     * sets the basic consumer info
     * 
     * @param consumerKey
     * @param consumerSecret
     */
    public static void setConsumerInfo(String consumerKey, String consumerSecret) {
        Logger.verbose(TAG, "on setConsumerInfo(" + consumerKey + ")");
        UserSession.getInstance().setConsumerInfo(consumerKey, consumerSecret);
    }

    private static void clearAuthToken() {
        Logger.verbose(TAG, "on clearAuthToken()");
        // Empty token and secret mark the session as having no token before a new one is
        // requested.
        UserSession.getInstance().setAuthToken("", "");
    }
    
    /**
     * Check login status through _sdk_chk_and_auth
     * 
     * @throws SDKException
     */
    @Override
    public void checkLoginStatus() throws SDKException {
        // Starts a login sequence at launch: the auth token is cleared, the state becomes STARTED,
        // and waitingLoginComplete is raised so the eventual setAuthToken notifies listeners.
        Logger.verbose(TAG, "checking login status");
        clearAuthToken();
        setSdkCookies();
        loginState = LoginState.STARTED;
        waitingLoginComplete = true;

        String encodedTarget = "";
        String packageName = "";
        try {
            // UTF-8 is always supported by Java, so the catch is not reached in practice; the
            // values would stay empty only if encoding failed.
            encodedTarget = URLEncoder.encode(BuildInfo.getTargetWithOs(), "UTF-8");
            packageName = URLEncoder.encode(ActivityStateManager.getInstance().getActivity().getComponentName().getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String loginUrl = ServerConfig.getInstance().getSpWebSSLUrl() + "/_sdk_chk_and_auth";
        
        OAuthSigner oauth = new OAuthSigner();
        // Parameters sit in a TreeMap, which keeps them in sorted key order before signing.
        TreeMap<String, String> params = buildRequestParams(LoginReason.ON_LAUNCH);

        // Korea region requests also carry the package name and the device, Android and MAC
        // identifiers.
        if (GameSettings.isKoreaRegion()) {
            params.put("package_name", packageName);
            String deviceId = GameSettings.getInstance().getDeviceId();
            String androidId = GameSettings.getInstance().getAndroidId();
            String macAddress = GameSettings.getInstance().getMacAddress();
            params.put("device_id", deviceId);
            params.put("android_id", androidId);
            params.put("mac_address", macAddress);
        }
        
        params.put("SP_SDK_BUNDLE_IDENTIFIER", packageName);
        // SP_SDK_BUNDLE_IDENTIFIER holds the activity's package and
        // SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER the value from GameSettings; setSdkCookies sends the
        // same pair as cookies.
        String bundleIdentifier =  GameSettings.getPackageName();
        params.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", bundleIdentifier);
        params.put("SP_SDK_TYPE", encodedTarget);
        params.put("SP_SDK_NOTIFICATION_TOKEN_TYPE", "GCM");
        // Signed with the session's current credentials, whose token was just cleared. The
        // normalized parameters, signature included, become the query of a GET URL.
        oauth.setCredentials(UserSession.getInstance().getCredentials());
        oauth.collectParameters("GET", loginUrl, params);
        String header = oauth.normalizedParams();
        String url = loginUrl + "?" + header;

        // The request runs in the login dialog without showing it; the server answers through
        // callback URLs that handleLoginUrl processes.
        RequestOptions options = new RequestOptions();
        options.showDialog = false;
        options.cancelable = false;
        options.clearHistory = false;
        options.fullscreen = false;
        loadUrl(url, options);
    }

    /**
     * gets access token
     * 
     * @throws SDKException
     */
    public void requestAccessToken(LoginReason reason) throws SDKException {
        // Asks /_sdk_auth for a new token. It is used after login, after an SDK out callback and
        // by the renewal timer, and the answer arrives as a callback URL.
        Logger.verbose(TAG, "getting access token");
        clearAuthToken();
        String packageName = "";
        try {
            packageName = URLEncoder.encode(ActivityStateManager.getInstance().getActivity().getComponentName().getPackageName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        setSdkCookies();
        String loginUrl = ServerConfig.getInstance().getSpWebSSLUrl() + "/_sdk_auth";

        OAuthSigner oauth = new OAuthSigner();
        TreeMap<String, String> params = buildRequestParams(reason);

        if (GameSettings.isKoreaRegion()) {
            params.put("package_name", packageName);
        }

        // The server is given this ngcore: URL as the OAuth callback target.
        params.put("oauth_callback", "ngcore:///oauth_callback");

        // The source of the remember-me token depends on region: Japan reads the store each time,
        // Korea uses the cached field, and other regions send none. The parameter is added only
        // when a token is found.
        Token rememberMeToken;
        if (GameSettings.isJapanRegion()) {
            rememberMeToken = loadRememberMeToken();
        } else if (GameSettings.isKoreaRegion()) {
            rememberMeToken = this.rememberMeToken;
        } else {
            rememberMeToken = null;
        }
        if (rememberMeToken != null) {
            params.put(rememberMeTokenParam, rememberMeToken.getToken());

        }

        oauth.setCredentials(UserSession.getInstance().getCredentials());
        oauth.collectParameters("GET", loginUrl, params);
        String header = oauth.normalizedParams();
        String url = loginUrl + "?" + header;

        RequestOptions options = new RequestOptions();
        options.showDialog = false;
        options.cancelable = false;
        options.clearHistory = false;
        options.fullscreen = false;
        
        loadUrl(url, options);
    }

    /**
     * on_launch is always present and empty, and on_resume is 1 only for ON_RESUME. For example,
     * DEFAULT from the renewal timer yields an empty on_resume.
     */
    private static TreeMap<String, String> buildRequestParams(LoginReason reason) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("on_launch", "");
        params.put("on_resume", (reason == LoginReason.ON_RESUME) ? "1" : "");
        params.put("game_id", GameSettings.getInstance().getAppId());
        
        return params;
    }
    
    /**
     * Sets the sdk cookies.
     */
    @Override
    public void setSdkCookies() {
        String gameId = GameSettings.getInstance().getAppId();
        int versionCode = GameSettings.getInstance().getVersionCode();
        String serverConfUrl;
        String cookieDomain;
        // If ServerConfig is not initialized, no cookies are set at all.
        try {
            serverConfUrl = ServerConfig.getInstance().getSpWebBaseUrl() + "/";
            cookieDomain = "." + ServerConfig.getInstance().getSpWebDomain(); // sets
                                                            // wildcard
                                                            // cookies
                                                            // appropriately
        } catch (SDKException e) {
            Logger.warn(TAG, "ServerConfig is not initialized:", e);
            return;
        }
        // Each cookie is scoped to the leading-dot domain, so every host under the web domain
        // receives it; for domain D, sp.D and ssl.sp.D get it as well.
        String deviceId = DuidToken.getDeviceId();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(serverConfUrl, "SP_SDK_DEVICE_ID=" + deviceId + ";" + "domain=" + cookieDomain);
        String sdkTypeCookie = "SP_SDK_TYPE=" + BuildInfo.getTargetWithOs() + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkTypeCookie);
        String sdkVersionCookie = "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkVersionCookie);
        String sdkGameIdCookie = "SP_SDK_GAME_ID=" + gameId + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkGameIdCookie);

        ComponentName activityComponentName = ActivityStateManager.getInstance().getActivity().getComponentName();
        String packageName = activityComponentName.getPackageName();
        String appvarCookie = "SP_SDK_ANDROID_PACKAGE=" + packageName + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, appvarCookie);
        String sdkBundleIdCookie = "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkBundleIdCookie);

        String bundleId = GameSettings.getPackageName();
        String sdkRalnevanBundleIdCookie = "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + bundleId + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkRalnevanBundleIdCookie);
        String appIdCookie = "SP_SDK_APP_IDENTIFIER=android:" + packageName + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, appIdCookie);
        // SP_SDK_A_ID carries the literal text android_id, not the device's Android ID.
        String sdkAIdCookie = "SP_SDK_A_ID=android_id;" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkAIdCookie);

        String sdkVersionCodeCookie = "SP_SDK_VERSION_CODE=" + versionCode + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkVersionCodeCookie);

        // The DUID cookie is sent only in the Japan region.
        if (GameSettings.isJapanRegion()) {
            String sdkDuidCookie = "SP_SDK_DUID=" + DuidToken.getDuidToken() + ";" + "domain=" + cookieDomain;
            cookieManager.setCookie(serverConfUrl, sdkDuidCookie);
        }
        String sdkPlayableWithoutLoginCookie = "SP_SDK_PLAYABLE_WITHOUT_LOGIN=" + GameSettings.getInstance().getPlayableWithoutLogin() + ";" + "domain=" + cookieDomain;
        cookieManager.setCookie(serverConfUrl, sdkPlayableWithoutLoginCookie);
        
        // Save installReferrer to cookie.
        String installReferrer = TrackingReceiver.getInstallReferrer(ActivityStateManager.getInstance().getActivity());
        // Set only when a referrer has been recorded, so an install without one sends no such
        // cookie.
        if (installReferrer != null) {
            String installReferrerCookie = "SP_SDK_INSTALL_REFERRER=" + installReferrer + ";" + "domain=" + cookieDomain;
            cookieManager.setCookie(serverConfUrl, installReferrerCookie);
        }

        Logger.verbose(TAG, serverConfUrl + "'s cookies:" + cookieManager.getCookie(serverConfUrl));
    }

    private synchronized void showLoginPopup() throws SDKException {
        // Shows the info view page, relative to the web base URL. Cancelling the popup carries on
        // as if login finished by calling onLoginDone, which requests a token; any dismissal
        // clears showInfoView so the next startLoginFlow shows the login page.
        String infoViewFullUrl = ServerConfig.getInstance().getSpWebBaseUrl() + infoViewUrl;

        if ( webDialog != null && webDialog.isShowing() ){
            webDialog.dismiss();
        }
        webDialog.loadUrl(infoViewFullUrl);
        webDialog.show();
        webDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog){
                try {
                    LoginControllerBase controller = LoginControllerBase.getInstance();
                    UserSession.getInstance().getUserId();
                    controller.onLoginDone();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
        });

        webDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                showInfoView = false;
            }
        });

        Logger.verbose(TAG, "popup url: " + infoViewFullUrl);
    }
    
    /**
     * show login page on dialog.
     * 
     * @throws SDKException
     */
    @Override
    public synchronized void startLoginFlow(boolean cancelable)
            throws SDKException {
        setSdkCookies();

        // When handleLoginUrl decided to show the info view, the login dialog is closed and the
        // popup shown instead; waitingLoginComplete is not raised on that path.
        if( showInfoView ){
            dismissLoginDialog();
            showLoginPopup();
        }else{
            // Raised so that the setAuthToken at the end of this login notifies listeners.
            waitingLoginComplete = true;

            loginDialog.setCancelable(cancelable);

            // true selects the remember-me login page. The resulting URI is signed and loaded by
            // handleSsoUri, possibly later, once a remote token lookup answers.
            startLoginPage(new UriCallback() {
                @Override
                public void onUri(Uri uri) {
                    handleSsoUri(uri);
                }
            }, true);
        }
    }

    public synchronized void dismissLoginDialog(){
        if( loginDialog!=null && loginDialog.isShowing() ){
            loginDialog.dismiss();
        }
    }

    @Override
    public void notifyLoginRequired() {
        // Listeners are told first, then LoginStateManager records that login is required.
        // handleLoginUrl reads that record to suppress the info view, and notifyLoginComplete
        // clears it.
        Set<Ralnevan.PlatformListener> listeners = GameSettings.getInstance().getPlatformListeners();
        if (listeners != null) {
            for (Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginRequired();
            }
        }
        LoginStateManager.getInstance().setLoginRequired();
    }

    /**
     * Supports Remote Notifications by registering a call to the server that updates the Remote Notification token.
     * @param deviceToken - The Remote Notification token.
     * @param callback - The object that reports the result of the update call.
     */
    private static void updateRemoteNotificationToken(String deviceToken, RemoteNotificationCallback callback) {
        
        // The device id is hashed before it is sent, and the token is tagged with the package name
        // and the GCM type.
        String deviceUId = GameSettings.getInstance().getDeviceId();
        String hashedDeviceId = HashUtils.hash(deviceUId);
        String bundleIdentifier = GameSettings.getPackageName();
        RemoteNotificationToken token = new RemoteNotificationToken(deviceToken, hashedDeviceId, bundleIdentifier, "GCM");
        
        try{
            // A JSON-RPC call to remotenotification.updateToken. Errors building the body map to
            // BAD_REQUEST and an uninitialized SDK maps to RALNEVAN_NOT_INITIALIZED; both are only
            // logged through RemoteNotificationCallback.
            JsonRpcHttpClient client = RemoteApi.getClient(false);
            JSONObject body = new JSONObject();
            body.put("appId", "@app");
            body.put("userId", "@me");
            body.put("token", token.toJson());
            client.callMethod("remotenotification.updateToken", body, new UpdateTokenResponseHandler(callback));
        } catch (JSONException e) {
            RemoteNotificationCallback.reportError(new com.ralnevan.android.Error(ErrorCode.BAD_REQUEST, e));
        } catch (SDKException e) {
            RemoteNotificationCallback.reportError(new com.ralnevan.android.Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    @Override
    public void onLoginDone() {
        // Closes the login page and starts the token request; the result reaches setAuthToken,
        // which notifies listeners if waitingLoginComplete is set.
        dismissLoginDialog();
        loginState = LoginState.LOGIN_DONE;
        try {
            requestAccessToken(LoginReason.ON_LOGIN);
        } catch (SDKException e) {
            Logger.warn(TAG, "getAccessToken error:", e);
        }
    }

    @Override
    public void onLoginCancel() {
        // Cancel and error both end the sequence, so a later no_reload parameter is not honoured
        // in handleLoginUrl.
        loginState = LoginState.NOT_IN_SEQUENCE;
        Set<Ralnevan.PlatformListener> listeners = GameSettings.getInstance().getPlatformListeners();
        if (listeners != null) {
            for (Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginCancel();
            }
        }
    }

    @Override
    public void onLoginError(com.ralnevan.android.Error error) {
        loginState = LoginState.NOT_IN_SEQUENCE;
        Set<Ralnevan.PlatformListener> listeners = GameSettings.getInstance().getPlatformListeners();
        if (listeners != null) {
            for (Ralnevan.PlatformListener listener : listeners) {
                listener.onLoginError(error);
            }
        }
    }

    private void parseFeedbacks(String serializedFeedbacks) {
        try {
            // Only the presence of a remote_notification_token_update entry matters, and this
            // method never clears the flag. Malformed JSON or an element that is not an object
            // ends the loop, so later entries are skipped.
            JSONArray feedbacks = new JSONArray(serializedFeedbacks);

            for (int i = 0; i < feedbacks.length(); ++i) {
                JSONObject feedback = (JSONObject) feedbacks.get(i);
                if (feedback.has("type") && feedback.getString("type").equals("remote_notification_token_update")) {
                    pendingTokenUpdateRegistration = true;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "json serialize error:", e);
        }
    }

    private void setAllowedHosts(String serializedHosts) {
        // Each call replaces the whole list, for example "a.D,b.D" gives two entries; the Korea
        // region adds one fixed host after the server's list.
        allowedHosts.clear();
        for (String s : serializedHosts.split(",")) {
            allowedHosts.add(s);
        }
        if (GameSettings.isKoreaRegion()) {
            allowedHosts.add("daum.net");
        }
        for (String host : allowedHosts){
            Logger.verbose(TAG, "allowed_hosts:" + host);
        }
    }
    
    /**
     * parse info view setting from JSON
     * @param serialized raw json string from url 
     * @return if true, the info view should be shown in WebDialog
     */
    private boolean parseInfoView(String serialized){
        // A missing or non-numeric enabled value throws inside the try and yields false.
        // infoViewUrl changes only when enabled is positive, so a disabled info view keeps the
        // previous URL.
        boolean shouldShowInfoView = false;

        try {
            JSONObject infoView = new JSONObject( serialized );
            shouldShowInfoView = infoView.getInt("enabled") > 0;
            if( shouldShowInfoView ){
                infoViewUrl = infoView.optString("url");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "json parse error:", e);
        }

        return shouldShowInfoView;
    }

    /**
     * Determine the host is unconditionally allowed.
     * @param host name
     * @return true if the host is allowed.
     */
    @Override
    public boolean isAllowedHost(String host){
        // Candidates combine the server domain with each of four sub-prefixes and each of four
        // prefixes, 16 exact names; for domain D, ssl.sp.pf.D and kt.D are two of them. An
        // uninitialized ServerConfig rejects every host until the list is built.
        if( allowedHostCandidates.isEmpty() ){
            String domainSuffix;
            try { domainSuffix = ServerConfig.getInstance().getSpWebDomain(); }
            catch (SDKException e) {
                Logger.warn(TAG, "Ralnevan is not initialized.", e);
                return false;
            }

            final String[] HOST_PATTERNS = {"", "pf.", "kt.", "ff."};
            final String[] HOST_PREFIX = {"", "ssl.", "sp.", "ssl.sp."};
            for( int i = 0; i < HOST_PATTERNS.length; ++i ){
                for( int j = 0; j < HOST_PREFIX.length; ++j ){
                    allowedHostCandidates.add(HOST_PREFIX[j] + HOST_PATTERNS[i] + domainSuffix);
                }
            }
        }

        // baseUrl
        for( String allow : allowedHostCandidates ){
            // Exact matches against the candidate names come first; a subdomain of a candidate
            // does not match here.
            if( host.equals( allow ) ){
                Logger.verbose(TAG, host + " == " + allow);
                return true;
            }else{
                Logger.verbose(TAG, host + " != " + allow);
            }
        }

        // allowed_hosts
        int hostLength = host.length(); 
        for( String allow : allowedHosts ){
            int allowLength = allow.length();
            if( hostLength < allowLength ){
                Logger.verbose(TAG, host + " != " + allow);
            }else if( hostLength == allowLength && host.equals(allow) ){
                Logger.verbose(TAG, host + " == " + allow);
                return true;
            }else if( hostLength > allowLength && host.endsWith("." + allow) ){
                Logger.verbose(TAG, host + " == " + allow);
                return true;
            }else{
                Logger.verbose(TAG, host + " != " + allow);
            }
        }

        return false;
    }

    /**
     * Handles login url from server. This method triggers login complete
     * process when the command is in the URL.
     * 
     * @throws SDKException
     */
    @Override
    public void handleLoginUrl(String url) throws SDKException {
        // Session data in the callback is stored before the branches below, so even a please_login
        // answer updates the user id and hash when present.
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);

        // The previous state is kept because a no_reload parameter only counts while a sequence is
        // under way.
        LoginState lastState = loginState;
        loginState = LoginState.CALLBACK_RECEIVED;
        String userId = urlBundle.getString("user_id");
        if (null != userId) {
            UserSession.getInstance().setUserId(userId);
        }
        String userIdHash = urlBundle.getString("user_id_hash");
        if (null != userIdHash) {
            UserSession.getInstance().setUserIdHash(userIdHash);
        }
        String hasNickname = urlBundle.getString("has_nickname");
        if (null != hasNickname) {
            UserSession.getInstance().setNicknameRegistered("1".equals(hasNickname));
        }
        String serializedFeedbacks = urlBundle.getString("feedbacks");
        if (null != serializedFeedbacks) {
            parseFeedbacks(serializedFeedbacks);
        }

        String serializedHosts = urlBundle.getString("allowed_hosts");
        if (null != serializedHosts) {
            setAllowedHosts(serializedHosts);
        }

        // The info view is shown only if the server enables it, no login dialog is open, login is
        // not currently required and the activity did not just return from the dashboard.
        String serializedInfoView = urlBundle.getString("info_view");
        if (null != serializedInfoView) {
            boolean shouldShowInfoView = parseInfoView(serializedInfoView);
            boolean isLoginDialogShown = loginDialog!=null && loginDialog.isShowing();
            boolean isLoginRequired = LoginStateManager.getInstance().isLoginRequired();
            showInfoView = shouldShowInfoView&& !isLoginDialogShown && !isLoginRequired && !fromDashboard;
        }
        
        // Check for no reload request
        if ((lastState != LoginState.NOT_IN_SEQUENCE)
                && urlBundle.containsKey("no_reload")) {
            Logger.verbose(TAG, "There is no_reload param.  Nothing to do.");
        } else if (urlBundle.containsKey("please_login")) {
            Logger.verbose(TAG, "please_login received");

            // other_user opens the plain /_lg login page directly; otherwise the game is told that
            // login is required.
            if( urlBundle.containsKey("other_user") ){
                startLoginPage(new UriCallback() {
                    @Override
                    public void onUri(Uri uri) {
                        handleSsoUri(uri);
                    }
                }, false);
            }else {
                notifyLoginRequired();
            }
        } else if (urlBundle.containsKey("login_complete")) {
            Logger.verbose(TAG, "login_complete: user_id=[" + userId + "]");
            onLoginDone();
        } else if (urlBundle.containsKey("logged_in") && urlBundle.containsKey("credentialsInfo")){
            // With the info view pending, login is reported as required instead, so the game's
            // next startLoginFlow shows the popup.
            if( showInfoView ){
                Logger.verbose(TAG, "to show the info view, invoking onLoginRequired().");
                notifyLoginRequired();
            }else{
                Logger.verbose(TAG, "updating credentials info...");
                String credentialsJson = urlBundle.getString("credentialsInfo");
                // appInfo is not used.
                String appInfo = urlBundle.getString("appInfo");

                // The old token is cleared before parsing, so a malformed or error response leaves
                // the session without a token.
                clearAuthToken();

                try{
                    JSONObject credentialsObject = new JSONObject(credentialsJson);
                    String errorMessage = credentialsObject.optString("error", null);
                    // An error field counts only when it is non-empty and not the text null; the
                    // login then fails with HTTP 500 and no token is stored.
                    if (credentialsObject.has("error")
                            && !errorMessage.equals("")
                            && !errorMessage.equals("null")) {
                        Logger.error(TAG, "credentials json has some error:");
                        Logger.verbose(TAG, "json is " + credentialsObject);
                        onLoginError(new com.ralnevan.android.Error(HttpURLConnection.HTTP_INTERNAL_ERROR, "invalid sign"));
                    } else {
                        Logger.verbose(TAG, "credentials json has no error");
                        if( credentialsObject.has("credentials") ){
                            JSONObject credentials = credentialsObject.getJSONObject("credentials");
                            String token = credentials.getString("oauth_token");
                            String tokenSecret = credentials.getString("oauth_token_secret");
                            Logger.verbose(TAG, "successfully loading token "
                                  + token);
                            // The token lifetime is fixed at 3600 seconds here, so renewal starts
                            // after 2700 seconds.
                            setAuthToken(token, tokenSecret, 3600/*expire*/);
                        }
                    }
                }catch (JSONException e) {
                    Logger.error(TAG, "parse error...");
                    Logger.verbose(TAG, " creadentialsJson is " + credentialsJson);
                }
                dismissLoginDialog();
            }
        } else if (urlBundle.containsKey("already_login")) {
            // With the info view pending, login is again reported as required. Otherwise
            // already_login is treated like login_complete: the dialog is closed, the sequence
            // marked done and a token requested.
            if( showInfoView ){
                notifyLoginRequired();
            }else{
                Logger.verbose(TAG, "already_login: user_id=[" + userId + "]");
                dismissLoginDialog();

                Logger.verbose(TAG, "already_login received");
                dismissLoginDialog();
                loginState = LoginState.LOGIN_DONE;
                try {
                    requestAccessToken(LoginReason.ON_LOGIN);
                } catch (SDKException e) {
                    Logger.warn(TAG, "getAccessToken error:", e);
                }
            }
        }
        // Cleared after every callback, so the dashboard flag affects only the first callback
        // after resuming.
        fromDashboard = false;
    }

    /**
     * Handles token update url from server
     * @param url SuccessPageUrl for token update
     */
    @Override
    public void handleTokenUpdateResponse(String url) {
        // Handles the success page of a token request: it stores the user id, token and lifetime,
        // then keeps a new remember-me token if one came back.
        dismissLoginDialog();
        Bundle urlBundle = UrlParser.parseQuery(url);
        String userId = urlBundle.getString("user_id");
        if (null != userId) {
            UserSession.getInstance().setUserId(userId);
        }
        String oauthToken = urlBundle.getString("oauth_token");
        String oauthTokenSecret = urlBundle.getString("oauth_token_secret");
        // oauth_expires_in must be present and numeric; Integer.parseInt throws otherwise, before
        // any token is stored.
        int tokenExpiresIn = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
        String appInfo = urlBundle.getString("app_info");
        String rememberMeToken = urlBundle.getString("remember_me_token");
        Logger.verbose(TAG, "at handleTokenUpdateResponse:" + "token"+ oauthToken +":appInfo:"+appInfo);
        setAuthToken(oauthToken, oauthTokenSecret, tokenExpiresIn);
        // The remember-me token is saved to the shared store and read back, so the cached field
        // holds the stored Token with its package name, and only if it is valid.
        if (!TextUtils.isEmpty(rememberMeToken)) {
            saveRememberMeToken(rememberMeToken);
            this.rememberMeToken = loadRememberMeToken();
        }
    }

    @Override
    public void handleLoginCallback(String url) throws SDKException {
        handleLoginUrl(url);
    }
    
    @Override
    public void cancelLoginDialog() throws SDKException{
        // cancel, unlike dismiss, fires the dialog's cancel listener.
        if( loginDialog!=null && loginDialog.isShowing() ){
            loginDialog.cancel();
        }
    }

    @Override
    public void handleNgcoreCommand(String url){
        Bundle urlBundle = UrlParser.parseQuery(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);
        
        // Only commands carrying a url parameter do anything.
        if (urlBundle.containsKey("url")) {
            Activity activity = ActivityStateManager.getInstance().getActivity();

            String originalUrlString = urlBundle.getString("url");
            Uri in = Uri.parse(originalUrlString);
            Intent out = new Intent(Intent.ACTION_VIEW, in);

            // check for the ralnevan-jp-<game id> or ralnevan-kr-<game id> scheme
            GameSettings gsettings = GameSettings.getInstance();
            String gameId = gsettings.getAppId();
            String urlScheme = GameSettings.isKoreaRegion() ? "ralnevan-kr" : "ralnevan-jp";
            // A scheme made of the region prefix plus the game id, such as ralnevan-jp-G for game
            // G, means the flow returned to this game, so login is finished with onLoginDone.
            if (out.getScheme().equals(urlScheme + "-" + gameId)) {
                try {
                    LoginControllerBase controller = LoginControllerBase.getInstance();
                    UserSession.getInstance().getUserId();
                    controller.onLoginDone();
                } catch (SDKException e) {
                    Logger.error(TAG, "Ralnevan is not initialized.");
                }
            } else { 
                // The bare region scheme targets another app. This package name is appended so it
                // can return here, and the Korea region also names the activity class.
                if (out.getScheme().equals(urlScheme)) {
                    String urlString = originalUrlString + "&packageName=" + activity.getPackageName();
                    
                    if (GameSettings.isKoreaRegion()) {
                        urlString = urlString + "&className=jp.obtarel.ralnevan.android.RalnevanActivity";
                    }
                    
                    in = Uri.parse(urlString);
                    out = new Intent(Intent.ACTION_VIEW, in);
                }

                Logger.verbose(TAG, "handleNgcoreCommand out uri=" + in);
                Logger.verbose(TAG, "handleNgcoreCommand out intent=" + out);
                
                // Only apps that can handle the intent are candidates; their package names are
                // collected for the priority check below.
                List<ResolveInfo> installedAppList = activity.getPackageManager().queryIntentActivities(out, 0);
                Logger.debug(TAG, "installAppList" + installedAppList);
                
                List<String> packageNameList = new ArrayList<String>();
                
                for (ResolveInfo app : installedAppList) {
                    packageNameList.add(app.activityInfo.packageName);
                    Logger.debug(TAG, " packageNameList.add(" + app.activityInfo.packageName);
                }
                
                String packages = null;
                String[] packageList = null;

                // packages is a colon-separated priority list; with a:b:c and only b and c
                // installed, only b is launched.
                if (urlBundle.containsKey("packages") 
                        && (packages = urlBundle.getString("packages")) != null 
                        && packages.length() > 0) {

                    /*
                     * Packages in the "packages" parameter are tried in
                     * the listed order.
                     */
                    packageList = packages.split(":");
                }
                
                // If a specific list is packaged, use this order of priority.
                if (packageList != null) {
                    for (int i = 0; i < packageList.length; i++) {
                        
                        Logger.debug(TAG, "startActivity packageName=" + packageList[i]);
                        
                        if (packageNameList.contains(packageList[i])) {
                            Logger.debug(TAG, "startActivity packageName found");
                            out.setPackage(packageList[i]);
                            
                            RalnevanProxyActivity.startActivityViaProxy(activity, out);
                            
                            // stop when first startActivity call
                            // launches out.
                            break;
                        }
                    }
                } else if (installedAppList.size() > 0) {
                    // Without a list, the intent is started when at least one app can handle it,
                    // and the choice is left to the system.
                    RalnevanProxyActivity.startActivityViaProxy(activity, out);
                }
            }
        }
    }

    @Override
    public void handleSdkOutCallback(String url) {
        Bundle urlBundle = UrlParser.parseQuery(url);

        // A token request is started first. The outgoing path is then recorded so that
        // setAuthToken opens it in a browser instead of notifying listeners.
        dismissLoginDialog();
        try {
            requestAccessToken(LoginReason.ON_LOGIN);
        } catch (SDKException sdkException) {
            sdkException.printStackTrace();
        }

        String userId = urlBundle.getString("user_id");
        String sdkOutPath = urlBundle.getString("sdk_out");

        // Without a user id or sdk_out path nothing is recorded, though the token request has
        // already been sent.
        if (userId == null || sdkOutPath == null) {
            Logger.warn(TAG, "Failed to restore user ID or outgoing path");
            return;
        }

        // Save user id and hash in UserSession
        UserSession userSession = UserSession.getInstance();
        userSession.setUserId(userId);
        
        String userIdHash = urlBundle.getString("user_id_hash");
        if (userIdHash == null) {
            Logger.warn(TAG, "Failed to restore user ID hash");
        } else {
            userSession.setUserIdHash(userIdHash);
        }

        String outgoing = null;
        
        try {
            // The path is appended to the SSL web URL; sdk_out=/p gives the SSL base followed by
            // /p.
            outgoing = ServerConfig.getInstance().getSpWebSSLUrl() + sdkOutPath;
        } catch (SDKException sdkException) {
            sdkException.printStackTrace();
        }

        if (outgoing == null) {
            Logger.warn(TAG, "Failed to generate outgoing URL");
            return;
        }
        
        launchBrowserOnTokenUpdate = true;
        outgoingUrl = outgoing;

        Logger.verbose(TAG, "handling login_sdk_out_callback command: " +
                "flagged launch-browser-on-token-updated and the url is " +
                outgoingUrl);
    }

    public void setAuthToken(String token, String tokenSecret, int expire) {
        // Central step after any successful token fetch. It stores the token, sends a pending
        // notification registration, restarts renewal, and then either opens the outgoing URL or
        // reports login complete.
        Logger.verbose(TAG, "on setAuthToken(" + token + ")");
        UserSession.getInstance().setAuthToken(token, tokenSecret);
        String registrationId = C2DMBaseReceiver.getRegistrationId();
        if (pendingTokenUpdateRegistration == true) {
            if (registrationId.length() > 0) {
                updateRemoteNotificationToken(registrationId, new RemoteNotificationCallback());
                Logger.verbose(TAG, "Sending registration id to send to the server.");
                pendingTokenUpdateRegistration = false;
            } else {
                // With no registration id yet, a local receiver waits for the REGISTRATION
                // broadcast, sends the id then and unregisters itself.
                final IntentFilter registrationFilter = new IntentFilter();
                registrationFilter.addAction(C2DMBaseReceiver.getRegistrationAction());
                // A receiver from an earlier call is removed first so that only one is listening.
                if (registrationReceiver != null) {
                    LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getActivity()
                            .getApplicationContext()).unregisterReceiver(registrationReceiver);
                }
                registrationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String registrationId = C2DMBaseReceiver.getRegistrationId();
                        // The pending flag is checked again because a direct send may have cleared
                        // it in the meantime.
                        if (intent.getStringExtra("event_type").equals("REGISTRATION") == true &&
                                registrationId.length() > 0 &&
                                pendingTokenUpdateRegistration == true) {
                            Logger.verbose(TAG, "Retry sending registration id to send to the server.");
                            updateRemoteNotificationToken(registrationId, new RemoteNotificationCallback());
                            LocalBroadcastManager localBroadcastManager =
                                    LocalBroadcastManager.getInstance(
                                            ActivityStateManager.getInstance().
                                            getActivity().getApplicationContext());
                            localBroadcastManager.unregisterReceiver(registrationReceiver);
                            pendingTokenUpdateRegistration = false;
                        }
                    }
                };
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(
                                ActivityStateManager.getInstance().getActivity().getApplicationContext());
                localBroadcastManager.registerReceiver(registrationReceiver, registrationFilter);
            }
        }
        Logger.verbose(TAG, "registration_id length=" + registrationId.length() + " isPendingUpdateToken=" + pendingTokenUpdateRegistration);
        // Every stored token restarts the renewal timer from that token's lifetime.
        startTokenUpdater(expire);
        // Opening the outgoing URL replaces the login complete notification for this token; both
        // fields are reset so it happens once.
        if (launchBrowserOnTokenUpdate) {
            if(TextUtils.isEmpty(outgoingUrl)) {
                Logger.error(TAG, "The outgoing url is not defined.");
            } else {
                Uri in = Uri.parse(outgoingUrl);
                Intent out = new Intent(Intent.ACTION_VIEW, in);
                RalnevanProxyActivity.startActivityViaProxy(ActivityStateManager.getInstance().getActivity(), out);
            }
            outgoingUrl = null;
            launchBrowserOnTokenUpdate = false;
        } else {
            notifyLoginComplete(UserSession.getInstance().getUserId());
        }
    }

    private void notifyLoginComplete(String userId) {
        // Only the first token after a login sequence starts notifies; once the flag is cleared,
        // renewals from the timer are only logged. Badge update failures are ignored, and the
        // login-required mark set by notifyLoginRequired is cleared.
        if (waitingLoginComplete) {
            GameSettings.getInstance().sendUserId();
            Set<Ralnevan.PlatformListener> listeners = GameSettings.getInstance().getPlatformListeners();
            if (listeners != null) {
                for (Ralnevan.PlatformListener listener : listeners) {
                    listener.onLoginComplete(userId);
                }
            }
            try {
                BadgeManager.getInstance().updateBadge();
            } catch (RuntimeException e) {
                Logger.debug(TAG, "Could not update notification badge.");
            }
            waitingLoginComplete = false;
            LoginStateManager.getInstance().clearLoginRequired();
        } else {
            Logger.debug(TAG, "IsWaitingLoginComplete flag is false:" + userId);
        }
    }

    @Override
    public void onPause() {
        // Renewal stops while paused and restarts with the next setAuthToken. A splash is paused
        // only while showing, so a hidden one stays disabled.
        loginDialog.pause();
        stopTokenUpdater();
        if (splashScreen != null && splashScreen.getState() == SplashScreen.STATE_ENABLED) {
            splashScreen.pause();
        }
    }

    private synchronized void startTokenUpdater(int tokenExpiresIn) {
        // A running timer is stopped first so that only one renewal schedule exists.
        if (tokenUpdateTimer != null) {
            stopTokenUpdater();
        }
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. The timer thread posts each renewal back to it, so
        // requestAccessToken runs there.
        final Handler handler = new Handler();
        tokenUpdateHandler = handler;
        tokenUpdateTimer = new Timer(false);
        //request new token before token expired
        long delay = (long) ( tokenExpiresIn * 1000 * 0.75 );
        tokenUpdateTimer.scheduleAtFixedRate( new TimerTask() {
                @Override
                public void run() {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug(TAG, "The access token updating now...");
                                requestAccessToken(LoginReason.DEFAULT);
                            } catch (SDKException e) {
                                Logger.error(TAG, "Ralnevan is not initialized.");
                            }
                        }
                    });
                }
        }, delay, delay);
    }

    private synchronized void stopTokenUpdater(){
        if( tokenUpdateTimer != null ){
            Logger.debug(TAG, "Stop tokenUpdater.");
            // cancel drops future runs, but a renewal already posted to the Handler can still run.
            tokenUpdateTimer.cancel();
            tokenUpdateTimer.purge();
            tokenUpdateHandler = null;
            tokenUpdateTimer = null;
        }
    }
    
    public void showSplashScreen(int resourceId) {
        Logger.verbose(TAG, "showing splash screen");
        // Each call creates a new SplashScreen and drops the reference to any earlier one.
        splashScreen = new SplashScreen(ActivityStateManager.getInstance().getActivity(), resourceId);
        splashScreen.show();
    }
    
    @Override
    public void hideSplashScreen() {
        Logger.verbose(TAG, "hides splash screen");
        // hide only changes visibility; the splash timer keeps running and still reports
        // completion.
        if (splashScreen != null) {
            splashScreen.hide();
        }
    }
    
    private final class SplashScreen {
        
        /**
         * Overlays a layout on the activity and calls GameSettings.notifySplashComplete when its
         * timer runs out. State moves from DISABLED to ENABLED on show, to PAUSING on pause and
         * back to ENABLED on resume.
         */
        public static final int STATE_DISABLED = 0;
        public static final int STATE_ENABLED = 1;
        public static final int STATE_PAUSING = 2;
        
        private View splashView = null;
        private Activity activity = null;
        private int state = STATE_DISABLED;

        private Timer splashTimer = null;
        /**
         * Delay in milliseconds before splash completion is reported.
         */
        private final long SPLASH_TIMER_PERIOD = 2000;
        private Handler splashHandler = null;

        public SplashScreen(final Activity activity, int resourceId) {
            this.activity = activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            this.splashView = inflater.inflate(resourceId, null);
        }
        
        private final class SplashTimerTask extends TimerTask {
            @Override
            public void run() {
                Logger.verbose(TAG, "SplashTimerTask runs");
                if (splashHandler != null) {
                    splashHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.verbose(TAG, "SplashHandler runs");
                            GameSettings.getInstance().notifySplashComplete();
                        }
                    });
                }
                cancelTimer();
            }
        }
        
        public int getState() {
            return state;
        }
        
        public synchronized void show() {
            // Only the Japan region picks a size-matched splash image; elsewhere the layout is
            // shown as inflated.
            if (GameSettings.isJapanRegion()) {
                setSplashImage(splashView, activity);
            }
            
            activity.addContentView(splashView,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            // The Handler is created on the calling thread, which is where notifySplashComplete
            // will run.
            splashHandler = new Handler();
            splashTimer = new Timer(false);
            Logger.verbose(TAG, "SplashTimer starts...");
            splashTimer.schedule(new SplashTimerTask(), SPLASH_TIMER_PERIOD);
            
            state = STATE_ENABLED;
        }
        
        public void pause() {
            pauseTimer();
            state = STATE_PAUSING;
        }
        
        public void resume() {
            // The full delay restarts rather than the time remaining: a pause 1.5 s after show
            // leads to completion 2 s after resuming.
            resumeTimer();
            state = STATE_ENABLED;
        }
        
        public void hide() {
            if (splashView != null) {
                splashView.setVisibility(View.INVISIBLE);
            }
            state = STATE_DISABLED;
        }
        
        private synchronized void pauseTimer() {
            if (splashTimer != null) {
                Logger.verbose(TAG, "SplashTimer pausing...");
                splashTimer.cancel();
                splashTimer.purge();
                splashTimer = null;
            }
        }
        
        private synchronized void resumeTimer() {
            // Reuses the Handler from show, which pauseTimer leaves in place.
            splashTimer = new Timer(false);
            Logger.verbose(TAG, "SplashTimer resuming...");
            splashTimer.schedule(new SplashTimerTask(), SPLASH_TIMER_PERIOD);
        }
        
        private synchronized void cancelTimer() {
            if (splashTimer != null) {
                Logger.verbose(TAG, "SplashTimer terminating...");
                splashTimer.cancel();
                splashTimer.purge();
                splashTimer = null;
                // The Handler is dropped as well, so a timer started after completion no longer
                // posts anything.
                splashHandler = null;
            }
        }
    }

    private static void setSplashImage(View view, Activity activity) {
        // Looks up a view named image_view in the splash layout by resource name; without one
        // nothing changes.
        ImageView imageView = view.findViewById(
                activity.getResources().getIdentifier(
                        "image_view", "id", activity.getPackageName()));

        if (imageView != null) {

            // check screen orientation

            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // Orientation comes from comparing the display's width and height. Landscape names add
            // a landscape_ infix, such as ralnevan_splash_landscape_1280x720.
            boolean isLandscape = width > height;
            Logger.debug(TAG, "display width = " + width + ", height = " + height + ", isLandscape = " + isLandscape);

            String[] splashPostfixes;
            if (isLandscape) {
                splashPostfixes = new String[] {"800x480", "960x540", "1280x720", "1920x1080"};
            }
            else {
                splashPostfixes = new String[] {"480x800", "540x960", "720x1280", "1080x1920"};
            }
            
            // list the splash images from smaller to larger sizes, and use the first one that is larger or equal to the width

            int splashImageResId = 0;
            String splashImageName = null;
            // Sizes run from small to large. The loop stops at the first present image whose width
            // is at least the display width; otherwise the largest present image is used. On a
            // 720-wide portrait display with all images present, 480 and 540 are passed over and
            // 720x1280 is chosen.
            for (String postfix : splashPostfixes) {
                String resName = "ralnevan_splash_" + (isLandscape ? "landscape_" : "") + postfix;
                int resId = activity.getResources().getIdentifier(
                        resName, "drawable", activity.getPackageName());
                // getIdentifier returns 0 for a missing resource, so absent sizes are skipped.
                if (resId != 0) {
                    Logger.debug(TAG, "found splash image: name = " + resName);
                    splashImageResId = resId;
                    splashImageName = resName;
                    // parse the width value from postfix
                    int splashImageWidth = Integer.parseInt(postfix.substring(0, postfix.indexOf('x')));
                    if (splashImageWidth >= width) {
                        break;
                    }
                }
            }

            if (splashImageResId != 0) {
                Logger.debug(TAG, "using splash image: " + splashImageName);
            }

            // With no matching drawable, the image view keeps the image from its layout.
            if (splashImageResId != 0) {
                imageView.setImageResource(splashImageResId);
            }
        }
    }
   
    private void handleSsoResponse(String redirectUri, String token, String provider){
        Uri url;
        // Without a redirect URI, the SSO end URL is built at /_lg on the SSL web URL with
        // sso=end, plus token and provider when given; otherwise the server-supplied redirect is
        // used.
        if( redirectUri == null ){
            try {
                Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getSpWebSSLUrl()).buildUpon();
                builder.path("/_lg")
                       .appendQueryParameter(ssoParam, "end")
                       .appendQueryParameter(userUpgradableParam, "true")
                       .appendQueryParameter(skipBrowserSsoParam, (fromAffAppLaunch)? "1" : "0");
                if( token != null ){
                    builder.appendQueryParameter(tokenParam, token);
                }
                if( provider != null ){
                    builder.appendQueryParameter(providerParam, provider);
                }
                url = builder.build();
            } catch (SDKException e) {
                Logger.warn(TAG, "Ralnevan is not initialized.", e);
                return;
            }
        }else{
            url = Uri.parse( redirectUri );
        }

        boolean isAllowedUrl = true;
        if( url == null ){
            isAllowedUrl = false;
            Logger.debug(TAG, "null url");
        }else{
            // Only http and https schemes pass, and the scheme is lowercased first, so HTTPS is
            // accepted.
            String scheme = url.getScheme();
            if( scheme != null ){
                scheme = scheme.toLowerCase();
                if( !("http".equals( scheme ) || "https".equals( scheme ) ) ){
                    isAllowedUrl = false;
                    Logger.debug(TAG, "Unexpected protocol:" + scheme);
                }
            }
            // The host check applies to server-supplied redirects; the built URL already points at
            // the configured server.
            if( isAllowedUrl && redirectUri != null ){
                String host = url.getHost();
                if( host == null || !isAllowedHost( host.toLowerCase() ) ){
                    isAllowedUrl = false;
                    Logger.debug(TAG, "Unexpected host:" + host);
                }
            }
        }

        // A rejected URL is only logged and nothing loads.
        if( !isAllowedUrl ){
            Logger.error(TAG, "Could not load the URL as SSO response." + url);
        }else{
            loadSsoUrl( url );
        }
    }

    private void startLoginPage(final UriCallback callback, final boolean fromLoginButton) throws SDKException {
        // Builds the login page URI from the SSL web URL and hands it to the callback. The login
        // button path first looks for a remember-me token, locally and then in recently used apps,
        // so the callback may run later, when the store answers.
        final Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getSpWebSSLUrl()).buildUpon();
        // skip_browser_sso mirrors fromAffAppLaunch; tablets add tablet=1, and the Japan region
        // asks for SSO to begin.
        builder.appendQueryParameter(userUpgradableParam, "true").
                appendQueryParameter(skipBrowserSsoParam, (fromAffAppLaunch)? "1" : "0");
        if (DeviceUtils.isTablet()) {
            builder.appendQueryParameter("tablet", "1");
        }
        if (GameSettings.isJapanRegion()) {
            builder.appendQueryParameter(ssoParam, "begin");
        }
        if (fromLoginButton) {
            builder.path("/_sdk_remember_me");

            // A usable token is cached in the field that Korea region token requests use and is
            // added as remember_me_token; with none, the URI goes out without it.
            TokenCallback tokenCallback = new TokenCallback() {
                @Override
                public void onToken(Token rememberMe) {
                    if (rememberMe != null && !TextUtils.isEmpty(rememberMe.getToken())) {
                        rememberMeToken = rememberMe;
                        builder.appendQueryParameter(rememberMeTokenParam, rememberMe.getToken());

                    }
                    if (callback != null) {
                        callback.onUri(builder.build());
                    }
                }
            };
            Token local = loadRememberMeToken();
            if (local != null) {
                Logger.verbose(TAG, "loadRememberMeToken_:calling callback");
                tokenCallback.onToken(local);
            } else {
                Logger.verbose(TAG, "loadRememberMeToken_:could not get local value");
                KeyValueStore.KeyValueCallback valueCallback = new KeyValueStore.KeyValueCallback() {
                    @Override
                    public boolean onValue(Value value) {
                        Logger.verbose(TAG, "loadRememberMeToken_:got value:hi");
                        Token token = Token.fromValue(value);
                        tokenCallback.onToken(token);
                        if (token != null) {
                            Logger.verbose(TAG, "loadRememberMeToken_:got remote value");
                            saveRememberMeToken(token.getToken());
                            return true;
                        }
                        Logger.verbose(TAG, "loadRememberMeToken_:invalid value returning null");
                        return false;
                    }
                };
    
                RecentAppsList recentApps = new RecentAppsList();
                List<String> sourceAppCandidates = recentApps.getRecentApps();
                // do not query the own package
                sourceAppCandidates.remove(ActivityStateManager.getInstance().getActivity().getPackageName());
                Logger.verbose("TokenManager", "sourceAppCandidates:" + sourceAppCandidates.size());                
                // With no other recent apps, the callback runs at once with null and the login
                // page opens without a token.
                if (sourceAppCandidates.isEmpty()) {
                    valueCallback.onValue(null);
                } else {
                    keyValueStore.fetch("remember_me_token", sourceAppCandidates, valueCallback);
                }
                Logger.verbose(TAG, "loadRememberMeToken_:waiting for remote token");
            }
        } else {
            builder.path("/_lg");
            if (callback != null) {
                callback.onUri(builder.build());
            }
        }
    }

    /**
     * Receives a remember-me token, or null, from the local or remote lookup.
     */
    interface TokenCallback {
        public void onToken(Token token);
    }

    /**
     * Receives the finished login page URI.
     */
    interface UriCallback {
        public void onUri(Uri url);
    }


    final void handleSsoUri(Uri uri) {
        loadSsoUrl(uri);
    }
    
    private void loadSsoUrl(Uri uri){
        // Re-signs the URI: its query is removed, parsed into parameters, signed with the consumer
        // credentials and an empty token, and appended again. Unlike the background requests, this
        // dialog is shown and can be cancelled.
        final RequestOptions options = new RequestOptions();
        options.showDialog = true;
        options.cancelable = true;
        options.clearHistory = false;
        options.fullscreen = false;

        OAuthSigner oauth = new OAuthSigner( UserSession.getInstance().getCredentials() );
        oauth.getCredentials().setToken("");

        TreeMap<String, String> params = new TreeMap<String, String>();
        String baseUrl = uri.buildUpon().query(null).build().toString();
        Bundle query = UrlParser.parseQuery(uri.getEncodedQuery());
        for (String name : query.keySet()) {
            params.put(name, query.getString(name));
        }
        oauth.collectParameters("GET", baseUrl, params);
        loadUrl(baseUrl + "?" + oauth.normalizedParams(), options);
    }

    private void loadUrl(String url, RequestOptions options) {
        // Every request goes through the current login dialog, which the constructor and
        // setUpLoginDialog provide.
        Logger.verbose(TAG, "loading url:" + url);
        loginDialog.load(url, options);
    }

    private static HashMap<String, String> parseCookieMap(String url) {
        // Splits the cookie header on semicolons and each pair on its first equals sign, trimming
        // both parts. "a=1; b=x=y; c" gives a=1, b=x=y and c with an empty value; no cookies gives
        // an empty map.
        CookieManager cookieManager = CookieManager.getInstance();
        String serialized = cookieManager.getCookie(url);

        HashMap<String, String> cookies = new HashMap<String, String>();
        if (serialized != null) {
            String[] pairs = serialized.split(";");
            for (String pair : pairs) {
                String[] nameValuePair = pair.split("=", 2);
                if (nameValuePair.length == 1) {
                    cookies.put(nameValuePair[0].trim(), "");
                }
                if (nameValuePair.length == 2) {
                    cookies.put(nameValuePair[0].trim(), nameValuePair[1].trim());
                }
            }
        }
        return cookies;
    }

    /**
     * Logout the session
     * @param listener
     */
    @Override
    public void logout(final Ralnevan.OnLogoutComplete listener) {
        // Logout runs hidden, through a page loader from the login dialog, and clears the WebView
        // history.
        final RequestOptions options = new RequestOptions();
        options.showDialog = false;
        options.cancelable = true;
        options.clearHistory = true;
        options.fullscreen = false;
        
        performLogout(listener, loginDialog.createPageLoader(options));
    }

    @Override
    public void performLogout(final Ralnevan.OnLogoutComplete listener, PageLoader pageLoader) {
        String loginUrl;
        {
            // The Korea region adds a query parameter to the logout URL. If ServerConfig is not
            // ready, the listener gets onCancel and nothing loads.
            String queryString = "";
            if (GameSettings.isKoreaRegion()) {
                queryString = "daum_logout=1";
            }
            try {
                loginUrl = ServerConfig.getInstance().getSpWebSSLUrl() + "/_logout";
                if (!queryString.equals("")) {
                    loginUrl += "?" + queryString;
                }
            } catch (SDKException e) {
                if (listener != null) {
                    listener.onCancel();
                }
                e.printStackTrace();
                return;
            }
        }

        final NgcoreWebViewClient.EmptyListener client = new NgcoreWebViewClient.EmptyListener() {
            
            @Override
            public boolean shouldInterceptUrl(String url) {
                // A page answering with please_login means the server session has ended. The local
                // session, cookies and remember-me token are cleared, the listener gets onSuccess
                // and login becomes required; returning false lets the page load go on.
                Logger.verbose(TAG, "shouldInterceptUrl:" + url);
                Bundle urlBundle = UrlParser.parseQuery(url);
                if (urlBundle.containsKey("please_login")) {
                    Logger.verbose(TAG, "please_login found.  Maybe login session was expired.");
                    clearSession();
                    CookieSyncManager.getInstance().sync();
                    
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    
                    try {
                        BadgeManager badgeManager = BadgeManager.getInstance();
                        badgeManager.updateBadge();
                    } catch (RuntimeException e) {
                        Logger.debug(TAG, "Could not update notification badge.");
                    }

                    LoginStateManager.getInstance().setLoginRequired();
                }
                return false;
            }

            @Override
            public void onLoadError(String error, String url) {
                // A load error also clears the session and reports success, so logout completes
                // locally even when the server cannot be reached; login is not marked required on
                // this path.
                Logger.verbose(TAG, "onLoadError:" + url + ":" + error);
                clearSession();
                if (listener != null) {
                    listener.onSuccess();
                }
                try {
                    BadgeManager badgeManager = BadgeManager.getInstance();
                    badgeManager.updateBadge();
                } catch (RuntimeException e) {
                    Logger.debug(TAG, "Could not update notification badge.");
                }
            }
        };
        if (pageLoader != null) {
            pageLoader.loadUrl(loginUrl, client);
        }
        // Cleared even when no loader is given, so the next startLoginFlow shows the login page.
        showInfoView = false;
    }

    private void clearSession() {
        // Resets UserSession, stops renewal, expires every cookie of the web domain and removes
        // the stored remember-me token. The SDK cookies are then set again so the next request
        // still identifies the device and game.
        UserSession.getInstance().reset();
        stopTokenUpdater();
        try {
            String serverUrl = "http://" + ServerConfig.getInstance().getSpWebDomain() + "/";
            String serverDomain = "." + ServerConfig.getInstance().getSpWebDomain();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(serverUrl);
            Logger.debug(TAG, "cookies pre:" + cookies);
            for (String cookieName : parseCookieMap(serverUrl).keySet()) {
                Logger.verbose(TAG, "removing:" + cookieName);
                // A cookie with the same name and domain and a 1970 expiry replaces the live one,
                // and removeExpiredCookie then drops it.
                String expireValue = cookieName
                        + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + serverDomain;
                cookieManager.setCookie(serverUrl, expireValue );
            }
            cookieManager.removeExpiredCookie();
            cookies = cookieManager.getCookie(serverUrl);
            Logger.debug(TAG, "cookies post:" + cookies);
        } catch (SDKException e) {
            Logger.warn(TAG, "eraseSdkCookie error:", e);
        }
        
        removeRememberMeToken();
        setSdkCookies();
    }

    /**
     * request a reload on next opportunity.
     */
    @Override
    public void markNeedsReload() {
        // Only records the request.
        pendingReload = true;
    }


    /**
     * handle login fragment/dialog resumption here
     */
    @Override
    public void onResume() {
        // Order matters here. An SSO response in the intent is handled and returns early.
        // Otherwise a token check runs only on a real resume, and then a pending login is
        // completed.
        final Activity activity = ActivityStateManager.getInstance().getActivity();
        Intent intent = activity.getIntent();
        Logger.debug(TAG, "onResume() intent=" + intent);
        Logger.debug(TAG, "onResume() data=" + intent.getDataString());
        Bundle bundle = intent.getExtras();

        // Read on every resume; the value shapes the next handleLoginUrl call.
        fromDashboard = RalnevanDashboardActivity.consumePausedFlag();

        Logger.debug(TAG, "Invoking intent=" + intent.toString());
        Logger.debug(TAG, "Intent data=" + intent.getDataString());
        Logger.debug(TAG, "Intent extras=" + intent.getExtras());
        
        if (bundle != null) {
            Logger.verbose(TAG, "onResume() uri=" + bundle.getString("uri"));
            try {
                if (bundle.getString("uri") != null) {
                    Uri parsedUri = Uri.parse(bundle.getString("uri"));
                    String ssoToken =
                            parsedUri.getQueryParameter(tokenParam);
                    String ssoRedirectUri =
                            parsedUri.getQueryParameter(redirectUriParam);
                    String provider =
                            parsedUri.getQueryParameter(providerParam);
                    // The early return skips the token check and leaves resumed unchanged.
                    handleSsoResponse(ssoRedirectUri, ssoToken, provider);
                    return;
                }
            } catch (Exception e) { // do not break onResume
                Logger.warn(TAG, "failed to get token", e);
            }
        }
        Bundle apiCallParams = intent.getBundleExtra("RALNEVAN_API_CALL");
        if (apiCallParams != null) {
            Logger.warn(TAG, "NOT IMPLEMENTED YET!  onResume() bundle="+apiCallParams.toString());
            // The extra is removed so that the same intent does not report it again on the next
            // resume.
            intent.removeExtra("RALNEVAN_API_CALL");
        }
        
        try {
            // resumed is false at construction and after the login_complete and sso_response
            // commands, so the first resume after those skips _sdk_chk2.
            if( resumed ) {
                updateAccessToken(LoginReason.ON_RESUME);
            }
        } catch (SDKException e) {
            Logger.info(TAG, "updateAccessToken() failed.", e);
        }
        resumed = true;

        // check if login is complete
        if (pendingLoginComplete) {
            // Credentials without a token or secret mean no token has been stored yet, so
            // onLoginDone requests one. Otherwise listeners are told now, subject to
            // waitingLoginComplete.
            Credentials cred = UserSession.getInstance().getCredentials();
            if (cred == null || TextUtils.isEmpty(cred.getToken()) || TextUtils.isEmpty(cred.getTokenSecret())) {
                Logger.warn(TAG, "The credentials is not valid.  Fetching new tokens...");
                onLoginDone();
            } else {
                notifyLoginComplete(UserSession.getInstance().getUserId());
            }
        }
        
        pendingLoginComplete = false;
    }

    /**
     * updates the access token through _sdk_chk2
     * @throws SDKException
     */
    public void updateAccessToken(LoginReason loginReason) throws SDKException {
        // Checks the session with /_sdk_chk2, signed with the current token; on_resume is 1 when
        // called from onResume.
        Logger.verbose(TAG, "getting access token");
        setSdkCookies();
        String checkUrl = ServerConfig.getInstance().getSpWebSSLUrl() + "/_sdk_chk2";
        OAuthSigner oauth = new OAuthSigner();
        TreeMap<String, String> params = buildRequestParams(loginReason);
        oauth.setCredentials(UserSession.getInstance().getCredentials());
        oauth.collectParameters("GET", checkUrl, params);
        String url = checkUrl + "?" + oauth.normalizedParams();

        RequestOptions options = new RequestOptions();
        options.showDialog = false;
        options.cancelable = false;
        options.clearHistory = false;
        options.fullscreen = false;
        loadUrl(url, options);
    }

    private void saveRememberMeToken(String token) {
        // Stores the token with this package name under remember_me_token and adds the package to
        // the recent apps list, which startLoginPage reads to find source apps. An empty token is
        // only logged.
        Logger.verbose(TAG, "saveRememberMeToken:start processing");
        
        KeyValueStore keyValueStoreLocal = keyValueStore;
        if (keyValueStoreLocal == null) {
            Logger.verbose(TAG, "saveRememberMeToken:creating kvs manager");
            keyValueStore = new KeyValueStore(ActivityStateManager.getInstance().getActivity().getApplicationContext());
            keyValueStoreLocal = keyValueStore;
        }

        if (TextUtils.isEmpty(token)) {
            Logger.warn("TokenManager", "Cannot store null string as remember me token.");
        } else {
            String packageName = ActivityStateManager.getInstance().getActivity().getPackageName();
            Token rememberMe = new Token();
            rememberMe.setToken(token);
            rememberMe.setPackageName(packageName);
            Logger.verbose("TokenManager", "start saving remember me token:" + rememberMe.getPackageName());
            keyValueStoreLocal.put("remember_me_token", rememberMe);
            Logger.verbose("TokenManager", "finished saving remember me token, start updating recent apps list.");
            // update the ranked preference to this source app slot.
            RecentAppsList recentApps = new RecentAppsList();
            recentApps.add(packageName);
            Logger.verbose("TokenManager", "finished updating recent apps list.");
        }
        Logger.verbose(TAG, "saveRememberMeToken:done");
    }

    private void removeRememberMeToken() {
        // Only this app's stored entry is removed; the recent apps list is left as it is.
        Logger.verbose(TAG, "removeRememberMeToken:start processing");

        KeyValueStore keyValueStoreLocal = keyValueStore;
        if (keyValueStoreLocal == null) {
            Logger.verbose(TAG, "removeRememberMeToken:creating kvs manager");
            keyValueStore = new KeyValueStore(ActivityStateManager.getInstance().getActivity().getApplicationContext());
            keyValueStoreLocal = keyValueStore;
        }

        Logger.verbose("TokenManager", "start removing local remember me token");
        keyValueStoreLocal.remove("remember_me_token");
        Logger.verbose("TokenManager", "finished removing remember me token, start updating recent apps list.");
        Logger.verbose("TokenManager", "finished updating recent apps list.");

        Logger.verbose(TAG, "removeRememberMeToken:done");
    }

    private Token loadRememberMeToken() {
        // lookup the local value
        Token local;
        // Returns the stored token only when it parses and isValid holds; otherwise null, so
        // callers fall back to the remote lookup or send none.
        KeyValueStore keyValueStoreLocal = keyValueStore;
        if (keyValueStoreLocal == null) {
            Logger.verbose(TAG, "loadRememberMeTokenLocal:creating kvs manager");
            keyValueStore = new KeyValueStore(ActivityStateManager.getInstance().getActivity().getApplicationContext());
            keyValueStoreLocal = keyValueStore;
        }

        Value value = keyValueStoreLocal.get("remember_me_token");
        Logger.verbose(TAG, "loadRememberMeToken_:got local value:" + (value != null));
        if (value != null) {
            local = Token.fromValue(value);
            if (local != null && local.isValid()) {
                Logger.verbose(TAG, "loadRememberMeToken_:got local token");
                return local;
            }
        }
        return null;
    }

    /**
     * Reports the SDK initialization to the server.
     */
    public void reportInitialize() {
        // Sends a plain HTTP GET to /_sdk_chk_initialize with on_launch=1, carrying the WebView
        // cookies for the domain and the login WebView's user agent, so the server sees the same
        // identity as the login pages; the result is only logged.
        try {
            String url;
            String cookieDomain;
            cookieDomain = ServerConfig.getInstance().getSpWebDomain();
            url = "http://" + cookieDomain;
            url += "/_sdk_chk_initialize?on_launch=1";
            BaseHttpClient sendingHttpClient = new BaseHttpClient();
            PersistentCookieStore pcs = new PersistentCookieStore(ActivityStateManager.getInstance().getActivity());
            String cookies = CookieManager.getInstance().getCookie(url);
            Logger.verbose(TAG, "report initialize url " + url);
            Logger.verbose(TAG, "cookies " + cookies);
            pcs.addCookies(cookieDomain, cookies);
    
            sendingHttpClient.setUrl(url);
            // The user agent is read from a WebView of the login dialog, so the dialog must
            // already exist.
            WebSettings webSettings = loginDialog.getWebView(1).getSettings();
            String ua = webSettings.getUserAgentString();
            sendingHttpClient.setUserAgent(ua);
    
            sendingHttpClient.getHttpContext().setAttribute(ClientContext.COOKIE_STORE, pcs);
            sendingHttpClient.execute(new HttpRequest(), new AsyncResponseHandler() {
    
                @Override
                public void onSuccess(String data) {
                    Logger.info(TAG, "reportInitializeWithHttpClient.onsucess:" + data);
                }
                
                @Override
                public void onFailure(Throwable error) {
                    Logger.warn(TAG, "reportInitializeWithHttpClient.error:" + error.toString());
                }
            });
        } catch (SDKException e) {
            Logger.warn(TAG, "Ralnevan System is not ready.", e);
        }
    }

    /**
     * Logs in with debug credentials.
     * @param debugLoginId
     * @param debugLoginPw
     */
    @Override
    public void debugLogin(final String debugLoginId, final String debugLoginPw) {
        // Raised so that the setAuthToken on success notifies listeners as a normal login would.
        waitingLoginComplete = true;
        try {
            String url = ServerConfig.getInstance().getSpWebSSLUrl() + "/_sdk_debug_auth";
            OAuthSigner oauth = new OAuthSigner();
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("debug_login_id", debugLoginId);
            params.put("debug_login_pw", debugLoginPw);
            params.put("oauth_callback", "ngcore:///oauth_callback");
            oauth.setCredentials( UserSession.getInstance().getCredentials() );
            oauth.collectParameters("GET", url, params);
            // The signature is computed against the URL without a query, which is kept for
            // logging; the URL actually sent adds the signed parameters.
            final String DIGEST_URL = url;
            url = DIGEST_URL + '?' + oauth.normalizedParams();
            Logger.verbose(TAG, "url:" + DIGEST_URL);

            final BaseHttpClient sendingHttpClient = new BaseHttpClient();
            final String domain = ServerConfig.getInstance().getSpWebDomain();
            // WebView cookies are copied into the HTTP client before the request and the client's
            // cookies copied back on success, so both share one session.
            copyCookiesToStore(domain, sendingHttpClient.getHttpClient().getCookieStore());

            sendingHttpClient.setUrl(url);
            WebSettings webSettings = loginDialog.getWebView(1).getSettings();
            String ua = webSettings.getUserAgentString();
            sendingHttpClient.setUserAgent(ua);
            sendingHttpClient.execute(new HttpRequest(), new AsyncResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    Logger.verbose(TAG, "onSuccess");
                    try {
                        CookieStore sendingCookieStore = sendingHttpClient.getHttpClient().getCookieStore();
                        syncCookiesToManager(domain, sendingCookieStore);
                        JSONObject json = new JSONObject(content);
                        // The JSON answer must hold user_id, oauth_token and oauth_token_secret; a
                        // missing field is only printed and no token is set. The lifetime is fixed
                        // at 3600 seconds.
                        String userId = json.getString("user_id");
                        String oauthToken = json.getString("oauth_token");
                        String tokenSecret = json.getString("oauth_token_secret");
                        UserSession.getInstance().setUserId(userId);
                        setAuthToken(oauthToken, tokenSecret, 3600 /*expire*/);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
    
                @Override
                public void onFailure(Throwable error) {
                    Logger.warn(TAG, "onFailure:" + error.toString());
                }
            });
        } catch (SDKException e) {
            Logger.warn(TAG, "Ralnevan system is not ready.", e);
        }
    }
    
    private static void copyCookiesToStore(String domain, CookieStore store) {
        String rawCookies = CookieManager.getInstance().getCookie("http://" + domain);
        if (rawCookies == null) {
            return;
        }
        String[] splittedRawCookies = rawCookies.split(";");
        for (String rawCookie : splittedRawCookies) {
            String[] cookie = rawCookie.trim().split("=", 2);
            BasicClientCookie hcCookie = new BasicClientCookie(cookie[0], cookie[1]);
            hcCookie.setDomain(domain);
            hcCookie.setPath("/");
            store.addCookie(hcCookie);
        }
    }

    private static void syncCookiesToManager(String domain, CookieStore store) {
        // Only cookies whose domain equals the given one exactly are written back, and
        // CookieSyncManager then persists them.
        List<Cookie> cookies = store.getCookies();
        CookieManager manager = CookieManager.getInstance();
        for (Cookie c : cookies) {
            if (domain.equals(c.getDomain())) {
                manager.setCookie(domain, c.getName() + "=" + c.getValue());
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Reports errors of the remote notification token update.
     */
    public static final class RemoteNotificationCallback {
        /**
         * Errors are only logged under a fixed tag; nothing is returned to callers.
         */
        public static void reportError(com.ralnevan.android.Error error) {
            Logger.error("RemoteNotificationOnUpdateTokenComplete", error.toString());
        }
    }
    
    /**
     * Handles the responses of the remotenotification.updateToken API.
     */
    protected static final class UpdateTokenResponseHandler extends ApiResponseHandler {
    
        protected RemoteNotificationCallback listener;
        
        /**
         * The callback is passed to ApiResponseHandler and also kept in listener.
         */
        UpdateTokenResponseHandler(RemoteNotificationCallback listener) {
            super(listener);
            this.listener = listener;
        }
        
        @Override
        public void onResponse(JSONObject response) {
            // A server answer is only logged; the pending flag was already cleared when the call
            // was sent.
            Logger.debug(TAG, "updateRemoteNotificationToken response from server:" + response);
            Logger.verbose("RemoteNotificationOnUpdateTokenComplete", "Updated remote notification token.");
        }
        
        @Override
        public void onFailure(Throwable throwable, String content) {
            // Transport failures become NETWORK_UNAVAILABLE errors, while server errors in onError
            // pass through unchanged.
            Logger.error(TAG, "updateRemoteNotificationToken - request failure due to not connecting to the server: " + throwable.getMessage());
            RemoteNotificationCallback.reportError(new com.ralnevan.android.Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
        }
        
        @Override
        public void onError(com.ralnevan.android.Error error, JSONObject response) {
            Logger.error(TAG, "updateRemoteNotificationToken - request failure" + error.getCode() + error
                    .getDescription());
            RemoteNotificationCallback.reportError(error);
        }
    }

    /**
     * NOT_IN_SEQUENCE at start and after cancel or error, STARTED in checkLoginStatus,
     * CALLBACK_RECEIVED at the start of each handleLoginUrl, and LOGIN_DONE once a token is
     * requested after login.
     */
    private enum LoginState {
        NOT_IN_SEQUENCE, STARTED, CALLBACK_RECEIVED, LOGIN_DONE
    }
    
    /**
     * Only ON_RESUME changes the request, by setting on_resume=1; every other reason is sent the
     * same way.
     */
    private enum LoginReason {
        DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
    }
}
