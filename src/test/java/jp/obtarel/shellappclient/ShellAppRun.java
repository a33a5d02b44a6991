package jp.obtarel.shellappclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.NotificationBadge;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.util.List;

import jp.obtarel.shellappclient.local.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the shell app's runs under Robolectric: launches it as the launcher does,
 * logs in through the login pages, and describes what the screen shows.
 */
public final class ShellAppRun {
    public final PlatformServer server;
    public ShellAppClientActivity activity;
    /**
     * Null before launch and after close.
     */
    ActivityController<ShellAppClientActivity> controller;

    public ShellAppRun(PlatformServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in server, which then verifies the app's signed requests, and writes the
     * settings that point the app at it.
     */
    static ShellAppRun withStandIn() {
        PlatformServer server = StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // The app's own consumer key and secret from resources are registered, so the server
        // accepts the requests it signs.
        server.addConsumer(app.getString(R.string.shellapp_consumer_key), app.getString(R.string.shellapp_consumer_secret));
        return new ShellAppRun(server);
    }

    /** Launches with the stand-in and waits for the domain list, the splash and the login check. */
    static ShellAppRun started() {
        ShellAppRun run = withStandIn();
        run.launch();
        // On timeout the activity and server are stopped before throwing, so neither leaks into
        // the next test.
        if (!StandIn.pump(() -> run.splashAndDomainListDone() && checkLoaded())) {
            run.stop();
            throw new AssertionError("the shell app did not get past the splash, the domain list and the check");
        }
        return run;
    }

    /**
     * Launches ShellAppProxyActivity with the launcher intent and follows its hand-off. The bridge
     * policy, the one singleton that keeps the application context it was first made with, is
     * dropped first, whatever ran before in this JVM.
     */
    public ShellAppClientActivity launch() {
        setStatic(WebViewBridgePolicy.class, "webViewBridgePolicy", null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.obtarel.shellappclient", ShellAppProxyActivity.class.getName());
        ActivityController<ShellAppProxyActivity> proxy =
                Robolectric.buildActivity(ShellAppProxyActivity.class, launcher).setup();
        // The client activity is built from the intent the proxy started, as the system would
        // build it.
        Intent handedOn = shadowOf(proxy.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ShellAppClientActivity.class, handedOn).setup();
        proxy.pause();
        activity = controller.get();
        return activity;
    }

    /** Ends the run: destroys the activity and stops the server. */
    public void stop() {
        try {
            close();
        } finally {
            // The server is stopped even if closing the activity throws.
            server.stop();
        }
    }

    /** Destroys the activity and drops the bridge policy; the server keeps running. */
    void close() {
        if (controller != null) {
            // Lifecycle order, pause then stop then destroy. The controller is nulled, so calling
            // close again, as stop does after Launch's close, is harmless.
            controller.pause().stop().destroy();
            controller = null;
        }
        setStatic(WebViewBridgePolicy.class, "webViewBridgePolicy", null);
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the activity has seen the splash complete and the domain list arrive. */
    boolean splashAndDomainListDone() {
        // Both fields are unboxed; the second is read only when the first is true.
        return (Boolean) field(activity, "mSplashCompleted") && (Boolean) field(activity, "mDomainListCompleted");
    }

    /** Whether the login dialog's web view has loaded the SDK's login status check. */
    public static boolean checkLoaded() {
        // String.valueOf turns a null URL (nothing loaded yet) into "null", so this gives false
        // instead of throwing.
        return String.valueOf(shadowOf(loginWebView()).getLastLoadedUrl()).contains("/_sdk_chk_and_auth");
    }

    /** The web view of the SDK's login dialog, shown or hidden. */
    public static WebView loginWebView() {
        return StandIn.loginDialog().getWebView(0);
    }

    /**
     * Plays the login pages for a user: the status check answers please_login (the login dialog
     * shows), then the login page's session callback hands over a token the server issued.
     * Starts a new status check first when the last one is answered.
     */
    void login(String userId) {
        // Once a check has been answered, the last loaded URL is no longer the check, so a new one
        // is requested.
        if (!checkLoaded()) {
            Ralnevan.checkLoginStatus();
        }
        StandIn.pump(() -> checkLoaded());
        StandIn.play(loginWebView(), "ngcore:///session_callback?please_login=1");
        StandIn.pump(() -> dialogWebView() != null);
        StandIn.play(loginWebView(), StandIn.loggedIn(userId, server.issueToken(userId)));
        // userId.equals(null) is false, so this waits safely while the activity has no user yet.
        StandIn.pump(() -> userId.equals(field(activity, "mLoggedinUserId")) && (Boolean) field(activity, "started"));
    }

    static Object field(Object o, String name) {
        try {
            // Only fields declared on the runtime class itself are found.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    RalnevanWebView webView() {
        // The first in tree order; throws IndexOutOfBoundsException when there is none.
        return StandIn.findAll(activity.getWindow().getDecorView(), RalnevanWebView.class).get(0);
    }

    String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The web view of the shown dialog that has one (the SDK's login dialog), or null. */
    static WebView dialogWebView() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dismissed dialogs too, so only those still showing count.
            if (d.isShowing() && d.getWindow() != null) {
                List<WebView> views = StandIn.findAll(d.getWindow().getDecorView(), WebView.class);
                if (!views.isEmpty()) {
                    return views.get(0);
                }
            }
        }
        return null;
    }

    /** The header (top) or footer (bottom) on screen: its layout name, or null. */
    FrameLayout bar(boolean header) {
        ViewGroup base = activity.findViewById(android.R.id.content);
        // The content's first child is the layout that holds the bars.
        base = (ViewGroup) base.getChildAt(0);
        for (int i = 0; i < base.getChildCount(); i++) {
            View v = base.getChildAt(i);
            // A bar is a FrameLayout child tagged with its layout name as a String.
            if (v instanceof FrameLayout && v.getTag() instanceof String) {
                // Assumes FrameLayout layout params; anything else throws ClassCastException.
                int g = ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity;
                // The full TOP bits must be set: BOTTOM is 0x50, and 0x50 & 0x30 = 0x10, so it is
                // not taken for TOP. FILL_VERTICAL (0x70) does count as a header.
                if (((g & android.view.Gravity.TOP) == android.view.Gravity.TOP) == header) {
                    return (FrameLayout) v;
                }
            }
        }
        return null;
    }

    /** The title of the latest alert dialog still showing, or null. */
    static String alertTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            // A null title prints as "null" and still gives a non-null result.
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
            // GONE counts as no bar; an INVISIBLE bar is still listed.
            if (bar == null || bar.getVisibility() == View.GONE) {
                sb.append("(none)\n");
                continue;
            }
            sb.append('\'').append(bar.getTag()).append("' buttons");
            for (View b : StandIn.findAll(bar, android.widget.ImageButton.class)) {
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
                        : StandIn.findAll(d.getWindow().getDecorView(), WebView.class).stream().findFirst().orElse(null);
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
        // The counter counts only when it sits under this activity's window; one left under
        // another activity has a different root.
        boolean community = badge != null && badge.getRootView() == activity.getWindow().getDecorView();
        sb.append(", community button: ").append(community ? "shown" : "not shown");
        String url = loadedUrl();
        sb.append("\nweb view: ").append(url == null ? "(nothing loaded)" : url).append('\n');
        // Cookies are read only once something has loaded. A null value becomes "null", which
        // matches no cookie below.
        String cookies = url == null ? null : CookieManager.getInstance().getCookie(Config.getInstance().getEndpointURL());
        // "; " is the separator CookieManager puts between cookies.
        for (String cookie : String.valueOf(cookies).split("; ")) {
            if (cookie.startsWith("x-ralnevan-shellapp=")) {
                sb.append("cookie: ").append(cookie).append('\n');
            }
        }
        return sb.toString();
    }
}
