package jp.obtarel.shellappclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.stub.StandIn;

import jp.obtarel.shellappclient.local.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: starts the stand-in platform server, writes the settings that point the app
 * at it, launches ShellAppProxyActivity with the launcher intent under Robolectric, follows the
 * hand-off to ShellAppClientActivity, and prints what the screen shows. Pages are not fetched under
 * Robolectric, so the run then plays what the server's pages would do: the login callback, a
 * shellapp:// command from the game page, the back key and its Exit; then it launches again with a
 * domain list that fails.
 *   mvn -q test -Dtest=Launch      (or: java ... jp.obtarel.shellappclient.Launch)
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Lets the class run outside Maven: failure traces are printed, and the exit code is 0 on
     * success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void show(String step, ShellAppRun run) {
        System.out.println("== " + step);
        System.out.print(run.describe());
    }

    @Test
    public void start() throws Exception {
        ShellAppRun run = ShellAppRun.withStandIn();
        try {
            System.out.println("stand-in platform server at " + run.server.getBaseUrl());
            run.launch();
            // The result is ignored; if this times out, a later step fails instead.
            StandIn.pump(() -> run.splashAndDomainListDone() && ShellAppRun.checkLoaded());
            WebView login = ShellAppRun.loginWebView();
            // The query string is cut from the printed URL.
            System.out.println("== the login check " + shadowOf(login).getLastLoadedUrl().replaceAll("\\?.*", "")
                    + " answers please_login (no session yet)");
            // please_login comes first so that the login dialog shows, as it would before a real
            // login.
            StandIn.play(login, "ngcore:///session_callback?please_login=1");
            StandIn.pump(() -> ShellAppRun.dialogWebView() != null);
            show("launched: " + run.activity.getClass().getSimpleName(), run);

            String callback = StandIn.loggedIn("1000001", run.server.issueToken("1000001"));
            System.out.println("== playing the login page's callback " + callback);
            StandIn.play(login, callback);
            // Waits until the main web view has loaded the configured endpoint, the game page
            // after login.
            StandIn.pump(() -> Config.getInstance().getEndpointURL().equals(run.loadedUrl()));
            show("after login", run);

            String command = "shellapp:///shellapp/SET_HEADER_LAYOUT?name=game";
            System.out.println("== playing the game page's command " + command);
            StandIn.play(run.webView(), command);
            show("after the command", run);

            System.out.println("== back key (no history)");
            // Nothing to go back to, so the back key should bring up an exit alert; the cast below
            // fails if the latest dialog is not an AlertDialog.
            run.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            show("after back", run);

            System.out.println("== tapping Exit");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("finishing: " + run.activity.isFinishing());

            // Only the activity is closed; the server keeps running for the second launch.
            run.close();
            JSONObject settings = StandIn.settings(run.server);
            settings.getJSONObject("shellapp").put("domainListURL", run.server.getBaseUrl() + "/_no_domain_list");
            // Written before launching again, so the relaunched app reads the failing domain list
            // URL.
            StandIn.writeSettings(settings);
            System.out.println("== launching again, with a domain list URL that fails");
            run.launch();
            // The failure is expected to show as an alert with a title.
            StandIn.pump(() -> ShellAppRun.alertTitle() != null);
            show("second launch", run);
        } finally {
            // Stops the server even when a step throws.
            run.stop();
        }
    }
}
