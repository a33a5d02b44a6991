package com.ralnevan.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job B16: the partial-view dialog and the small web dialog, opened on a URL and closed by the page. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    private PlatformServer server;
    private Activity game;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandIn.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", game);
        Ralnevan.onCreate(game);
        Ralnevan.onResume(game);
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
        assertTrue(dialog.showWithUrl(url, new RequestOptions()) == dialog);
        idle();
        assertTrue(dialog.isShowing());
        WebView webView = webViewOf(dialog.getWindow().getDecorView());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        play(webView, "ngcore:///dismiss_window");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void partialViewPleaseLoginAsksForALoginAndCloses() throws Exception {
        PartialViewDialog dialog = new PartialViewDialog(game, 0);
        dialog.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        idle();

        play(webViewOf(dialog.getWindow().getDecorView()), "ngcore:///session_callback?please_login=1");
        assertFalse(dialog.isShowing());
        assertEquals("[required]", events.toString());
    }

    @Test
    public void partialViewClosesOnBackWithoutHistoryAndOnATapOutside() throws Exception {
        PartialViewDialog dialog = new PartialViewDialog(game, 0);
        dialog.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        idle();
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());

        PartialViewDialog second = new PartialViewDialog(game, 0);
        second.showWithUrl(server.getBaseUrl() + "/_community", new RequestOptions());
        idle();
        ((View) webViewOf(second.getWindow().getDecorView()).getParent()).performClick();
        assertFalse(second.isShowing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void webDialogOpensOnTheUrlWithItsSpinnerAndClosesOnDismissWindow() throws Exception {
        String url = server.getBaseUrl() + "/_info";
        WebDialog dialog = new WebDialog(game);
        dialog.loadUrl(url);
        dialog.show();
        idle();
        assertTrue(dialog.isShowing());
        WebView webView = webViewOf(dialog.getWindow().getDecorView());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        ProgressBar spinner = spinnerOf(dialog.getWindow().getDecorView());
        assertNotNull(spinner);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());

        play(webView, "ngcore:///dismiss_window");
        assertFalse(dialog.isShowing());
    }

    private static void play(WebView webView, String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webViewOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ProgressBar spinnerOf(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = spinnerOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
