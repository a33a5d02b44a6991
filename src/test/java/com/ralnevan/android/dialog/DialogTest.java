package com.ralnevan.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The partial-view dialog and the small web dialog (the login's info view), opened on a
 * URL and closed by the page.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * Started in setUp and stopped in tearDown; it supplies the base URL every page is loaded from
     * and issues login tokens.
     */
    private PlatformServer server;
    private Activity game;
    /**
     * Filled only by onLoginRequired, with "required"; JUnit builds a new test instance per
     * method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandIn.start();
        // Starts the game in the JP region and sandbox mode with app id 12345; dialogs are created
        // on the returned activity.
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        // Only login-required is recorded; the other callbacks are empty, so completion, cancel
        // and errors add nothing to events.
        Ralnevan.addPlatformListener(game, new Ralnevan.PlatformListener() {
            public void onLoginRequired() {
                events.add("required");
            }

            public void onLoginComplete(String userId) {
            }

            public void onLoginCancel() {
            }

            public void onLoginError(Error error) {
            }

            public void onSplashComplete() {
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void partialViewOpensOnTheUrlAndClosesOnDismissWindow() throws Exception {
        String url = server.getBaseUrl() + "/_community";
        PartialViewDialog dialog = new PartialViewDialog(game, 0);
        // showWithUrl must return the same dialog object, checked by identity.
        assertTrue(dialog.showWithUrl(url, new RequestOptions()) == dialog);
        // The dialog is not asserted as showing until queued main-looper work has run.
        StandIn.idle();
        assertTrue(dialog.isShowing());
        // The WebView is searched for inside the dialog's own window, so it must be part of the
        // dialog's view tree.
        WebView webView = StandIn.webViewIn(dialog.getWindow().getDecorView());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Playing dismiss_window closes the dialog without recording any event.
        play(webView, "ngcore:///dismiss_window");
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void partialViewOnATabletDocksRightUnderACloseBarOfTheButtonsHeight() throws Exception {
        PartialViewDialog dialog = new PartialViewDialog(game, 0);
        dialog.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        StandIn.idle();
        // The close bar is taken to be the parent of the first ImageButton found in the dialog's
        // view tree.
        View closeBar = (View) StandIn.findAll(dialog.getWindow().getDecorView(), ImageButton.class).get(0).getParent();
        float density = game.getResources().getDisplayMetrics().density;
        // The expected height is 40dp in pixels, truncated to int: at density 1.5 it is 60, at
        // density 1.0 it is 40.
        assertEquals((int) (40.0F * density), closeBar.getMinimumHeight());
    }

    @Test
    public void partialViewPleaseLoginAsksForALoginAndCloses() throws Exception {
        PartialViewDialog dialog = new PartialViewDialog(game, 0);
        dialog.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        StandIn.idle();

        // please_login=1 both closes the dialog and raises onLoginRequired exactly once, giving
        // "[required]".
        play(StandIn.webViewIn(dialog.getWindow().getDecorView()), "ngcore:///session_callback?please_login=1");
        assertFalse(dialog.isShowing());
        assertEquals("[required]", events.toString());
    }

    @Test
    public void partialViewClosesOnBackWithoutHistoryAndOnATapOutside() throws Exception {
        PartialViewDialog dialog = new PartialViewDialog(game, 0);
        dialog.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        StandIn.idle();
        // dispatchKeyEvent must report the back key-up as handled; a freshly loaded page has no
        // history, so the dialog closes.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());

        // A second dialog is needed because the first one is already closed.
        PartialViewDialog second = new PartialViewDialog(game, 0);
        second.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        StandIn.idle();
        ((View) StandIn.webViewIn(second.getWindow().getDecorView()).getParent()).performClick();
        // Clicking the WebView's parent stands for a tap outside the page; neither this nor the
        // back key asks for a login, so events stays empty.
        assertFalse(second.isShowing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void webDialogShowsTheLoginsInfoViewWithItsSpinnerAndClosesOnDismissWindow() throws Exception {
        // The login server asks for an info view: the next login dialog shows it in the web dialog.
        Ralnevan.checkLoginStatus();
        // The check page loads into the login dialog's first WebView, at index 0.
        WebView login = StandIn.loginDialog().getWebView(0);
        // pump retries until the check URL has loaded; String.valueOf turns a null URL, before any
        // load, into text that never matches.
        assertTrue(StandIn.pump(() -> String.valueOf(shadowOf(login).getLastLoadedUrl()).contains("/_sdk_chk_and_auth")));
        // The logged-in callback also carries info_view, a URL-encoded JSON object that enables
        // the info view and names /_info as its URL.
        play(login, StandIn.loggedIn("user-3", server.issueToken("user-3"))
                + "&info_view=" + URLEncoder.encode("{\"enabled\":1,\"url\":\"/_info\"}", "UTF-8"));
        // This login callback ends in exactly one onLoginRequired.
        assertEquals("[required]", events.toString());
        Ralnevan.showLoginDialog();
        StandIn.idle();
        // The cast fails the test unless the latest dialog is a WebDialog.
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = StandIn.webViewIn(dialog.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The loaded URL is the assertion message, so a failure shows what loaded; only the /_info
        // suffix is checked because the server base comes first.
        assertTrue(url, url.endsWith("/_info"));

        ProgressBar spinner = StandIn.findAll(dialog.getWindow().getDecorView(), ProgressBar.class).get(0);
        // The WebViewClient is called directly: onPageStarted must make the spinner VISIBLE, and
        // onPageFinished must hide it with GONE rather than INVISIBLE.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());

        play(webView, "ngcore:///dismiss_window");
        assertFalse(dialog.isShowing());
    }

    /**
     * Fails the test unless StandIn.play returns true for the URL.
     */
    private static void play(WebView webView, String url) {
        assertTrue(StandIn.play(webView, url));
    }
}
