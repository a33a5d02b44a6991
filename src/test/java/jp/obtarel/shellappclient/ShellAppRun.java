package jp.obtarel.shellappclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.LoginDialog;
import com.ralnevan.android.jp.NotificationBadge;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.obtarel.shellappclient.local.Config;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the shell app's runs under Robolectric: launches it as the launcher does,
 * drives the main looper while the background work runs, plays pages into web view clients, and
 * describes what the screen shows.
 */
final class ShellAppRun {
    final PlatformServer server;
    ShellAppClientActivity activity;
    ActivityController<ShellAppClientActivity> controller;

    ShellAppRun(PlatformServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in server, which then verifies the app's signed requests, and writes the
     * settings that point the app at it.
     */
    static ShellAppRun withStandIn() {
        PlatformServer server = StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        server.addConsumer(app.getString(R.string.shellapp_consumer_key), app.getString(R.string.shellapp_consumer_secret));
        return new ShellAppRun(server);
    }

    /** Launches ShellAppProxyActivity with the launcher intent and follows its hand-off. */
    ShellAppClientActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.obtarel.shellappclient", ShellAppProxyActivity.class.getName());
        ActivityController<ShellAppProxyActivity> proxy =
                Robolectric.buildActivity(ShellAppProxyActivity.class, launcher).setup();
        Intent handedOn = shadowOf(proxy.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ShellAppClientActivity.class, handedOn).setup();
        proxy.pause();
        activity = controller.get();
        return activity;
    }

    /**
     * Ends the run: destroys the activity, stops the server, and drops the bridge policy, the one
     * singleton that keeps the application context it was first made with.
     */
    void stop() {
        try {
            close();
        } finally {
            server.stop();
        }
    }

    /** Destroys the activity and drops the bridge policy; the server keeps running. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        setStatic(WebViewBridgePolicy.class, "webViewBridgePolicy", null);
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (its clock included) until the condition holds, at most ~10 s. */
    static boolean pump(BooleanSupplier until) {
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return until.getAsBoolean();
    }

    /** Plays a page navigating to url in the web view: the client's shouldOverrideUrlLoading. */
    static boolean play(WebView webView, String url) {
        boolean consumed = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    /** Whether the activity has seen the splash complete and the domain list arrive. */
    boolean splashAndDomainListDone() {
        return (Boolean) field(activity, "mSplashCompleted") && (Boolean) field(activity, "mDomainListCompleted");
    }

    /** Whether the login dialog's web view has loaded the SDK's login status check. */
    static boolean checkLoaded() {
        return String.valueOf(shadowOf(loginWebView()).getLastLoadedUrl()).contains("/_sdk_chk_and_auth");
    }

    /** The web view of the SDK's login dialog, shown or hidden. */
    static WebView loginWebView() {
        try {
            return ((LoginDialog) field(LoginControllerBase.getInstance(), "loginDialog")).getWebView(0);
        } catch (SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays the login pages for a user: the status check answers please_login (the login dialog
     * shows), then the login page's session callback hands over a token the server issued.
     * Starts a new status check first when the last one is answered.
     */
    void login(String userId) {
        if (!checkLoaded()) {
            Ralnevan.checkLoginStatus();
        }
        pump(() -> checkLoaded());
        play(loginWebView(), "ngcore:///session_callback?please_login=1");
        pump(() -> dialogWebView() != null);
        play(loginWebView(), loggedIn(userId, server.issueToken(userId)));
        pump(() -> userId.equals(field(activity, "mLoggedinUserId")) && (Boolean) field(activity, "started"));
    }

    /** The login server's session callback for a logged-in user with an issued token. */
    static String loggedIn(String userId, String[] token) {
        try {
            JSONObject info = new JSONObject().put("credentials",
                    new JSONObject().put("oauth_token", token[0]).put("oauth_token_secret", token[1]));
            return "ngcore:///session_callback?user_id=" + userId + "&logged_in=1&credentialsInfo="
                    + URLEncoder.encode(info.toString(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    RalnevanWebView webView() {
        return findAll(activity.getWindow().getDecorView(), RalnevanWebView.class).get(0);
    }

    String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The web view of the shown dialog that has one (the SDK's login dialog), or null. */
    static WebView dialogWebView() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                List<WebView> views = findAll(d.getWindow().getDecorView(), WebView.class);
                if (!views.isEmpty()) {
                    return views.get(0);
                }
            }
        }
        return null;
    }

    /** The header (top) or footer (bottom) on screen: its layout name, or null. */
    FrameLayout bar(boolean header) {
        ViewGroup base = (ViewGroup) activity.findViewById(android.R.id.content);
        base = (ViewGroup) base.getChildAt(0);
        for (int i = 0; i < base.getChildCount(); i++) {
            View v = base.getChildAt(i);
            if (v instanceof FrameLayout && v.getTag() instanceof String) {
                int g = ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity;
                if (((g & android.view.Gravity.TOP) == android.view.Gravity.TOP) == header) {
                    return (FrameLayout) v;
                }
            }
        }
        return null;
    }

    static <T extends View> List<T> findAll(View v, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(findAll(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The title of the latest alert dialog still showing, or null. */
    static String alertTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            return String.valueOf(shadowOf((AlertDialog) d).getTitle());
        }
        return null;
    }

    /** A few lines telling what the main screen shows. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        for (boolean header : new boolean[] {true, false}) {
            FrameLayout bar = bar(header);
            sb.append(header ? "header: " : "footer: ");
            if (bar == null || bar.getVisibility() == View.GONE) {
                sb.append("(none)\n");
                continue;
            }
            sb.append('\'').append(bar.getTag()).append("' buttons");
            for (View b : findAll(bar, android.widget.ImageButton.class)) {
                sb.append(" [").append(b.getTag()).append(']');
            }
            sb.append('\n');
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) {
                continue;
            }
            sb.append("dialog: ");
            if (d instanceof AlertDialog) {
                AlertDialog a = (AlertDialog) d;
                sb.append('"').append(shadowOf(a).getTitle()).append("\" - ").append(shadowOf(a).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    TextView button = a.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        sb.append(" [").append(button.getText()).append(']');
                    }
                }
            } else {
                sb.append(d.getClass().getSimpleName());
                WebView w = d.getWindow() == null ? null
                        : findAll(d.getWindow().getDecorView(), WebView.class).stream().findFirst().orElse(null);
                if (w != null) {
                    sb.append(" showing ").append(shadowOf(w).getLastLoadedUrl());
                }
            }
            sb.append('\n');
        }
        View splash = activity.findViewById(activity.getResources().getIdentifier("frame_splash", "id",
                activity.getPackageName()));
        sb.append("splash: ").append(splash != null && splash.isShown() ? "shown" : "hidden");
        View badge = NotificationBadge.getInstance().getCounter();
        boolean community = badge != null && badge.getRootView() == activity.getWindow().getDecorView();
        sb.append(", community button: ").append(community ? "shown" : "not shown");
        String url = loadedUrl();
        sb.append("\nweb view: ").append(url == null ? "(nothing loaded)" : url).append('\n');
        String cookies = url == null ? null : CookieManager.getInstance().getCookie(Config.getInstance().getEndpointURL());
        for (String cookie : String.valueOf(cookies).split("; ")) {
            if (cookie.startsWith("x-ralnevan-shellapp=")) {
                sb.append("cookie: ").append(cookie).append('\n');
            }
        }
        return sb.toString();
    }
}
