package com.ralnevan.android.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.jp.LoginDialog;
import com.ralnevan.android.login.LoginStateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts the stand-in platform server (stubs/.../PlatformServer) and writes the debug
 * settings file, external storage /.ralnevan.debug.internal.json, so that the SDK
 * (Ralnevan.initialize reads regions.JP|KR.hostConfig, outside PRODUCTION) and the shell app's Config
 * (the "shellapp" object) talk to it on 127.0.0.1 instead of the hosts the code names.
 *
 * Use, under Robolectric, before Ralnevan.initialize / launching ShellAppProxyActivity:
 *   PlatformServer server = StandIn.start();   // ... @After server.stop();
 * settings(server) gives the JSON if a caller wants to add keys before writeSettings(json).
 * The other members are the steps that every test class takes: a started game, the main looper
 * run while background work goes on, a page played into a web view client.
 */
public final class StandIn {

    /**
     * Static members only.
     */
    private StandIn() {
    }

    /**
     * Starts a server and writes the settings file that points the app at it. The app then starts
     * as a new process would: the session and the login request, singletons that outlive a test in
     * Robolectric's JVM, are cleared.
     */
    public static PlatformServer start() {
        UserSession.getInstance().reset();
        LoginStateManager.getInstance().clearLoginRequired();
        PlatformServer server = PlatformServer.start();
        try {
            // If the settings cannot be written, the server is stopped before rethrowing, so a
            // failed start leaves no server running.
            writeSettings(settings(server));
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** The debug settings that point the SDK and the shell app at the server. */
    public static JSONObject settings(PlatformServer server) {
        try {
            JSONObject host = new JSONObject()
                    .put("spWebDomain", server.getHost())
                    .put("spWebSSLUrl", server.getBaseUrl())
                    .put("pfApiDomain", server.getHost())
                    .put("iapApiUrl", server.getBaseUrl())
                    .put("analyticsUrl", server.getBaseUrl() + "/analytics");
            JSONObject regions = new JSONObject()
                    .put("JP", new JSONObject().put("hostConfig", host))
                    .put("KR", new JSONObject().put("hostConfig", new JSONObject(host.toString())));
            JSONObject shellapp = new JSONObject()
                    .put("endpointURL", server.getBaseUrl() + "/game/")
                    .put("domainListURL", server.getBaseUrl() + "/_shellapp_domain_list")
                    .put("domainContainer", "127.0.0.1");
            return new JSONObject()
                    .put("DebugLogEnabled", true)
                    .put("regions", regions)
                    .put("shellapp", shellapp);
        } catch (JSONException e) {
            // The puts above use non-null keys and no non-finite numbers, so this is not expected;
            // it is turned into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Writes external storage /.ralnevan.debug.internal.json. */
    public static File writeSettings(JSONObject settings) {
        File dir = Environment.getExternalStorageDirectory();
        // The result of mkdirs is ignored; a directory that cannot be made surfaces as the
        // IOException below.
        dir.mkdirs();
        File file = new File(dir, ".ralnevan.debug.internal.json");
        try {
            // Each call overwrites the whole file and does not append to it.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(settings.toString().getBytes("UTF-8"));
            } finally {
                // Closed even when the write throws.
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + file, e);
        }
        return file;
    }

    /** Ralnevan.initialize and the lifecycle calls from a started game activity, as a game makes them. */
    public static Activity startGame(Ralnevan.Region region, Ralnevan.ServerMode mode, String appId) {
        // setup() takes the activity through create, start and resume before the SDK sees it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(region, mode, "key", "secret", appId, game);
        Ralnevan.onCreate(game);
        Ralnevan.onStart(game);
        Ralnevan.onResume(game);
        // Runs the main-looper tasks that the lifecycle calls queued.
        idle();
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock included) until the condition holds, at most ~10 s. */
    public static boolean pump(BooleanSupplier until) {
        // The condition is checked before each round, so this returns at once if it already holds.
        // At most 200 rounds: 200 × 100 ms = 20 s of looper clock, and 200 × 50 ms = at least 10 s
        // of real time.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives server and background threads time to answer.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked once more after the last round. A timeout returns false and does not throw, so
        // each caller chooses whether to fail.
        return until.getAsBoolean();
    }

    /** Plays a page navigating to url: the client's shouldOverrideUrlLoading; whether it took it. */
    public static boolean play(WebView webView, String url) {
        // The client is called directly because pages are not fetched under Robolectric.
        boolean consumed = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return consumed;
    }

    /** Waits for the app to start an activity of that type, and creates it. */
    public static <T extends Activity> T openStarted(Class<T> type) {
        // A one-slot array, because the lambda can only write to an effectively final holder.
        Intent[] started = new Intent[1];
        pump(() -> {
            // Started intents are drained in order. Non-matching ones are consumed and dropped,
            // and the loop stops at the first match.
            for (Intent next; started[0] == null
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                boolean match = next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
                started[0] = match ? next : null;
            }
            return started[0] != null;
        });
        if (started[0] == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        // Built from the matched intent, so its extras reach the activity.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    public static <T extends View> List<T> findAll(View v, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        // Depth-first, with the view itself first, so index 0 is the first match in tree order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(findAll(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The first web view under v, or null. */
    public static WebView webViewIn(View v) {
        List<WebView> all = findAll(v, WebView.class);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The SDK's login dialog, shown or hidden. */
    public static LoginDialog loginDialog() {
        try {
            // getDeclaredField looks only at the runtime class itself; a field declared in a
            // superclass would not be found.
            Field f = LoginControllerBase.getInstance().getClass().getDeclaredField("loginDialog");
            f.setAccessible(true);
            return (LoginDialog) f.get(LoginControllerBase.getInstance());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login server's session callback for a logged-in user with a token the server issued. */
    public static String loggedIn(String userId, String[] token) {
        try {
            JSONObject info = new JSONObject().put("credentials",
                    new JSONObject().put("oauth_token", token[0]).put("oauth_token_secret", token[1]));
            // userId goes in unencoded, so it must not contain & or =. The credentials JSON is
            // encoded so that it stays one query value.
            return "ngcore:///session_callback?user_id=" + userId + "&logged_in=1&credentialsInfo="
                    + URLEncoder.encode(info.toString(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
