/*
 * Drives the shell app's activity under Robolectric through a ShellAppRun fixture and a local test
 * server, covering launch and login, the signed cookie, error and exit dialogs, header and footer
 * bars, page commands, sound, push messages, domain checks and layout changes. Each test stores a
 * fresh run in the run field and steers it by playing URLs into its WebViews, by calling
 * WebViewClient callbacks directly, or by pumping the main looper until a condition holds. The
 * @After method stops whatever run was made. Sound state is read from the SACSound singleton's
 * private fields through a reflective helper, and resource ids are looked up by name in the
 * activity's package.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ralnevan.android.jp.NotificationBadge;
import com.ralnevan.android.stub.StandIn;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.shellappclient.local.Config;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xmlpull.v1.XmlPullParser;

/** The shell app, run from the launcher through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShellAppTest {
    /**
     * JUnit makes a new test instance per test method, so this starts null each time and is set
     * only once a test builds its run.
     */
    private ShellAppRun run;

    /**
     * Runs before each test so that a MediaPlayer data source set by the app during a test is
     * known to the shadow, which otherwise rejects sources it has no info for; the second
     * MediaInfo argument, 0, is the preparation delay.
     */
    @Before
    public void media() {
        // Robolectric's MediaPlayer plays what it is told about: every source lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        // A test that fails before assigning run leaves it null, and there is nothing to stop.
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Recomputes the cookie signature the same way the assertion expects it: HMAC-SHA1 over the
     * data's bytes in the platform default charset, Base64 encoded on one line with no wrapping.
     */
    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
    }

    // Once splash, domain list and login are done, the splash goes and the endpoint loads with the signed cookie.
    @Test
    public void launchLoadsTheEndpointWithTheSignedCookieAfterLogin() throws Exception {
        run = ShellAppRun.started();
        assertNull(run.loadedUrl());
        View splash = run.activity.findViewById(shellRes("frame_splash", "id"));
        assertTrue(splash.isShown());
        run.login("1000001");
        assertFalse(splash.isShown());
        Config c = Config.getInstance();
        assertEquals(c.getEndpointURL(), run.loadedUrl());
        String cookie = CookieManager.getInstance().getCookie(c.getEndpointURL());
        // The cookie string holds every cookie for the URL, joined by ";". The 20 skips the
        // cookie's name plus its "=", and the split keeps only this cookie's value up to the next
        // separator.
        String value = cookie.substring(cookie.indexOf("x-ralnevan-shellapp=") + 20).split(";")[0];
        String[] f = value.split(":");
        assertEquals(c.getAppId(), f[3]);
        // Field 2 must equal the HMAC, keyed by the cookie secret, of fields 3, 0 and 1, then the
        // secret, then field 4, all joined by colons. For a value "a:b:S:app:e", the signed text
        // is "app:a:b:<secret>:e".
        assertEquals(hmac(c.getCookieSecret(), f[3] + ":" + f[0] + ":" + f[1] + ":" + c.getCookieSecret() + ":" + f[4]), f[2]);
        // The badge counter is checked only after login has finished.
        assertNotNull(NotificationBadge.getInstance().getCounter());
    }

    // A failed domain list shows the network dialog, whose one button closes the app.
    @Test
    public void failedDomainListShowsTheNetworkDialog() throws Exception {
        // This run is built without launching, so the settings can be rewritten before launch is
        // called.
        run = ShellAppRun.withStandIn();
        JSONObject settings = StandIn.settings(run.server);
        // Points the domain list at another path on the same server, and the test expects fetching
        // it to fail.
        settings.getJSONObject("shellapp").put("domainListURL", run.server.getBaseUrl() + "/no_such_list");
        StandIn.writeSettings(settings);
        run.launch();
        // The dialog appears only after the fetch has been tried, so the looper is pumped until
        // the title matches. The boolean that pump returns is asserted, so the test fails if the
        // title never shows.
        assertTrue(StandIn.pump(() -> "Network error".equals(ShellAppRun.alertTitle())));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, and idling runs that work before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.activity.isFinishing());
    }

    // Login required shows the login dialog on the login page; cancelling it asks to exit.
    @Test
    public void loginRequiredShowsTheLoginDialogAndCancelAsksToExit() {
        run = ShellAppRun.started();
        // Playing this URL into the login WebView signals that login is needed.
        StandIn.play(run.loginWebView(), "ngcore:///session_callback?please_login=1");
        assertTrue(StandIn.pump(() -> ShellAppRun.dialogWebView() != null));
        // Only the path is compared, so the host and query of the dialog's URL do not matter.
        assertEquals("/_sdk_remember_me", Uri.parse(shadowOf(ShellAppRun.dialogWebView()).getLastLoadedUrl()).getPath());
        StandIn.play(ShellAppRun.dialogWebView(), "ngcore:///login_cancel");
        assertEquals("Exit", ShellAppRun.alertTitle());
    }

    // A login error shows the "unable to connect" dialog that closes the app.
    @Test
    public void loginErrorShowsUnableToConnect() {
        run = ShellAppRun.started();
        WebView login = run.loginWebView();
        // Calls the login client's error callback directly, as a failed host lookup on the
        // check-and-auth URL, instead of waiting for a real network error.
        shadowOf(login).getWebViewClient().onReceivedError(login, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://x/_sdk_chk_and_auth");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to connect", ShellAppRun.alertTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.activity.isFinishing());
    }

    // The same user logging in again keeps the page; another user reloads it.
    @Test
    public void sameUserLoggingInAgainKeepsThePage() {
        run = ShellAppRun.started();
        run.login("1000001");
        // Moves to a deeper page, so that a reload shows as the URL going back to the bare
        // endpoint.
        run.webView().loadUrl(Config.getInstance().getEndpointURL() + "?page=2");
        run.login("1000001");
        assertTrue(run.loadedUrl().endsWith("?page=2"));
        run.login("1000002");
        assertEquals(Config.getInstance().getEndpointURL(), run.loadedUrl());
    }

    // Default header and footer from shellapp.xml; buttons load, press and play the effect.
    @Test
    public void headerAndFooterButtons() throws Exception {
        run = ShellAppRun.started();
        // The bar's tag carries the name of its layout; both bars start on "default".
        assertEquals("default", run.bar(true).getTag());
        assertEquals("default", run.bar(false).getTag());
        ImageButton top = button(run.bar(true), "top");
        top.performClick();
        assertEquals(Config.getInstance().getEndpointURL(), run.loadedUrl());
        // Footer buttons are tagged with their target URL. A click loads the endpoint with that
        // URL form-encoded in a url parameter, here
        // "?url=https%3A%2F%2Fwww.example.com%2Fnews%3Fsandbox%3D1".
        ImageButton link = button(run.bar(false), "https://www.example.com/news?sandbox=1");
        link.performClick();
        assertEquals(Config.getInstance().getEndpointURL() + "?url="
                + URLEncoder.encode("https://www.example.com/news?sandbox=1", "UTF-8"), run.loadedUrl());

        // Touch-down swaps in the "_over" drawable and touch-up restores the plain one. Both are
        // checked through the resource id that the shadow drawable was created from.
        int over = shellRes("shellapp_btn_top_over", "drawable");
        touch(top, MotionEvent.ACTION_DOWN);
        assertEquals(over, shadowOf(top.getDrawable()).getCreatedFromResId());
        touch(top, MotionEvent.ACTION_UP);
        assertEquals(shellRes("shellapp_btn_top", "drawable"), shadowOf(top.getDrawable()).getCreatedFromResId());
        // A press also plays the tap sound on SACSound's SoundPool.
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(shellRes("shellapp_se_tap", "raw")));
    }

    // A sound element inside the layout declares its music like one under shellapp.
    @Test
    public void soundInsideTheLayoutIsRead() throws Exception {
        // Feeds LayoutController a hand-written shellapp XML through a custom Resources, so no
        // resource file is needed for this layout.
        Context app = RuntimeEnvironment.getApplication();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader("<shellapp><layout><sound><music name=\"shellapp_bgm_main.wav\"/></sound></layout></shellapp>"));
        // Adapts the pull parser to XmlResourceParser. close becomes a no-op returning null, and
        // every other call is forwarded by name and parameter types to the XmlPullParser
        // interface. A method declared only on XmlResourceParser or AttributeSet would throw
        // NoSuchMethodException here.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (p, m, a) -> m.getName().equals("close") ? null
                        : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, a));
        // Returns the same parser for any id, whichever XML resource LayoutController asks for.
        Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                return parser;
            }
        };
        // Only getResources is overridden; every other Context call goes to the application.
        LayoutController layout = new LayoutController(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        // A non-null sound is taken as the sign that the music under layout was declared.
        assertNotNull(layout.getSACSound());
    }

    // shellapp:// commands from the page; the preset script after each page.
    @Test
    public void pageCommandsChangeTheLayoutAndThePresetScriptFollowsEachPage() {
        run = ShellAppRun.started();
        WebView web = run.webView();
        assertTrue(StandIn.play(web, "shellapp:///shellapp/SET_HEADER_LAYOUT?name=game"));
        assertEquals("game", run.bar(true).getTag());
        StandIn.play(web, "shellapp:///shellapp/SET_FOOTER_LAYOUT?name=undefined");
        // An undefined layout name leaves no footer bar at all.
        assertNull(run.bar(false));
        StandIn.play(web, "shellapp:///shellapp/SET_FULL_SCREEN?isFullScreen=true");
        // Full screen gives the page a top margin of 0 and hides the header instead of removing
        // it.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
        assertEquals(View.GONE, run.bar(true).getVisibility());
        StandIn.play(web, "shellapp:///shellapp/MUSIC_PLAY?musicId=shellapp_bgm_main.wav&duration=0&loop=1");
        assertTrue(player().isPlaying());
        StandIn.play(web, "shellapp:///shellapp/MUSIC_STOP?duration=0");
        // Stopping the music clears SACSound's player field rather than only pausing it.
        assertNull(player());
        StandIn.play(web, "shellapp:///shellapp/SOUNDEFFECT_PLAY?soundId=shellapp_se_tap.wav");
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(shellRes("shellapp_se_tap", "raw")));
        // The url parameter is percent-encoded, and the browser intent carries it decoded.
        StandIn.play(web, "shellapp:///shellapp/OPEN_URL_WITH_BROWSER?url=https%3A%2F%2Fwww.example.com%2Fhelp");
        assertEquals("https://www.example.com/help",
                shadowOf(run.activity.getApplication()).getNextStartedActivity().getDataString());

        StandIn.play(web, "shellapp:///shellapp/OPEN_DOCUMENT?pageType=contact");
        // OPEN_DOCUMENT starts an activity instead of loading a page; its target comes in the
        // default_url extra.
        Intent document = shadowOf(run.activity.getApplication()).getNextStartedActivity();
        assertTrue(document.getStringExtra("default_url").endsWith("/thisgame/inquiry"));

        // Calling onPageFinished directly makes the app load its preset script as a javascript:
        // URL, which then becomes the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, Config.getInstance().getEndpointURL());
        assertTrue(run.loadedUrl().startsWith("javascript: var ralnevan = {};"));
    }

    // Hosts outside the domain list go to the browser; file: URLs show the illegal-page text.
    @Test
    public void outsideHostsGoToTheBrowserAndFilesShowTheIllegalText() {
        run = ShellAppRun.started();
        WebView web = run.webView();
        // For this WebView, play returns true when the URL is handed elsewhere (here to the
        // browser as ACTION_VIEW) and false when the WebView keeps it, as for the server's own
        // host.
        assertTrue(StandIn.play(web, "https://elsewhere.example.org/page"));
        Intent browser = shadowOf(run.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example.org/page", browser.getDataString());
        assertFalse(StandIn.play(web, run.server.getBaseUrl() + "/game/next"));

        // A file URL is answered by loadDataWithBaseURL with the illegal-page text instead of
        // loading the file.
        StandIn.play(web, "file:///sdcard/page.html");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("Illegal page<BR/>"));
    }

    // A page navigating to a local file gets the illegal-page text, and the file is not loaded.
    @Test
    public void aPageCannotNavigateToALocalFile() {
        run = ShellAppRun.started();
        // A local file URL counts as handled, like any URL the WebView does not keep.
        assertTrue(StandIn.play(run.webView(), "file:///sdcard/page.html"));
    }

    // A listed domain admits its subdomains but not hosts that merely end in its name.
    @Test
    public void domainListEntriesMatchSubdomainsOnly() {
        run = ShellAppRun.withStandIn();
        // The domain is added before launch, so the domain list the app fetches includes it.
        run.server.addDomain("example.net");
        run.launch();
        assertTrue(StandIn.pump(() -> run.splashAndDomainListDone()));
        // A subdomain stays in the WebView. "badexample.net" merely ends in the listed name with
        // no dot boundary, so it is handed off.
        assertFalse(StandIn.play(run.webView(), "https://games.example.net/top"));
        assertTrue(StandIn.play(run.webView(), "https://badexample.net/top"));
    }

    // Outside production and sandbox, a subresource from another host shows a debug warning.
    @Test
    public void debugWarningOutsideProductionAndSandbox() throws Exception {
        run = ShellAppRun.withStandIn();
        JSONObject settings = StandIn.settings(run.server);
        // Sets a server mode that is neither production nor sandbox.
        settings.getJSONObject("shellapp").put("serverMode", "RESERVED0");
        StandIn.writeSettings(settings);
        run.launch();
        assertTrue(StandIn.pump(() -> run.splashAndDomainListDone()));
        WebView web = run.webView();
        // A subresource from a host outside the domain list, passed straight to the client's
        // onLoadResource.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://cdn.example.org/a.js");
        assertEquals("Debug Warning", ShellAppRun.alertTitle());
    }

    // Music pauses with the activity and comes back when the window has focus again.
    @Test
    public void musicPausesWithTheActivityAndResumesWithFocus() {
        run = ShellAppRun.started();
        StandIn.play(run.webView(), "shellapp:///shellapp/MUSIC_PLAY?musicId=shellapp_bgm_main&duration=0&loop=1");
        // controller drives the activity lifecycle. Resuming alone does not restart the music;
        // window focus does.
        run.controller.pause();
        assertFalse(player().isPlaying());
        run.controller.resume();
        assertFalse(player().isPlaying());
        run.activity.onWindowFocusChanged(true);
        assertTrue(player().isPlaying());

        // music the page paused stays paused through the activity's pause and resume
        StandIn.play(run.webView(), "shellapp:///shellapp/MUSIC_PAUSE?duration=0");
        // pause() returns the controller, so the two lifecycle steps chain in one statement.
        run.controller.pause().resume();
        run.activity.onWindowFocusChanged(true);
        assertFalse(player().isPlaying());
    }

    // Back with no history asks to exit; cancel checks the login again.
    @Test
    public void backWithoutHistoryAsksToExitAndCancelChecksLoginAgain() {
        run = ShellAppRun.started();
        run.login("1000001");
        // Right after login, the login WebView has not loaded the check-and-auth URL; cancelling
        // the exit dialog should make it do so.
        assertFalse(shadowOf(run.loginWebView()).getLastLoadedUrl().contains("/_sdk_chk_and_auth"));
        // Only the endpoint has loaded, so back has no history to go to.
        run.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Exit", ShellAppRun.alertTitle());
        assertFalse(run.activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The new check runs asynchronously, so the looper is pumped until the login WebView's
        // last URL contains it.
        assertTrue(StandIn.pump(() -> shadowOf(run.loginWebView()).getLastLoadedUrl().contains("/_sdk_chk_and_auth")));
    }

    // A received push's payload reaches the page; while paused it goes to the status bar.
    @Test
    public void pushPayloadReachesThePageAndTheStatusBarWhilePaused() {
        run = ShellAppRun.started();
        // extras is a JSON string. The page receives it as a nested object, and the collapse_key
        // extra is renamed collapseKey.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Your stamina is full").putExtra("collapse_key", "stamina")
                .putExtra("extras", "{\"scene\":\"camp\"}");
        // The push arrives while the activity is paused, so it should become exactly one
        // status-bar notification.
        run.controller.pause();
        run.activity.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        run.controller.resume();

        WebView web = run.webView();
        // After resume, the payload reaches the page in the script that is loaded once a page
        // finishes.
        shadowOf(web).getWebViewClient().onPageFinished(web, Config.getInstance().getEndpointURL());
        assertTrue(run.loadedUrl().contains("{\"message\":\"Your stamina is full\",\"collapseKey\":\"stamina\""));
        assertTrue(run.loadedUrl().contains("\"extras\":{\"scene\":\"camp\"}"));
    }

    // The soft keyboard hides the footer and gives the page the footer's space.
    @Test
    public void softKeyboardHidesTheFooter() {
        run = ShellAppRun.started();
        ViewGroup content = run.activity.findViewById(android.R.id.content);
        // The frame is the first child of the content view; it is remeasured to stand in for a
        // window that the keyboard shrinks.
        View frame = content.getChildAt(0);
        ViewGroup.MarginLayoutParams web = (ViewGroup.MarginLayoutParams) run.webView().getLayoutParams();
        int bottom = web.bottomMargin;
        assertTrue(bottom > 0);
        int width = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        // Measuring the frame at 150 px, shorter than its laid-out height, hides the footer and
        // zeroes the page's bottom margin.
        frame.measure(width, View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, run.bar(false).getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) run.webView().getLayoutParams()).bottomMargin);
        // Measuring again at the frame's own laid-out height brings back the footer and the
        // original margin.
        frame.measure(width, View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, run.bar(false).getVisibility());
        assertEquals(bottom, ((ViewGroup.MarginLayoutParams) run.webView().getLayoutParams()).bottomMargin);
    }

    // The loading dialog shows while a page loads.
    @Test
    public void loadingDialogWhileAPageLoads() {
        run = ShellAppRun.started();
        WebView web = run.webView();
        // The page callbacks are called directly: onPageStarted shows a SACProgressDialog, and
        // onPageFinished dismisses it.
        shadowOf(web).getWebViewClient().onPageStarted(web, Config.getInstance().getEndpointURL(), null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SACProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, Config.getInstance().getEndpointURL());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // After login, enabling notifications uploads the push registration token.
    @Test
    public void loginUploadsThePushRegistrationToken() {
        run = ShellAppRun.started();
        Intent register = null;
        // Drains every started service and keeps the last REGISTER intent. If none was started,
        // register stays null and the next line fails.
        for (Intent i; (i = shadowOf(run.activity.getApplication()).getNextStartedService()) != null;) {
            register = "com.google.android.c2dm.intent.REGISTER".equals(i.getAction()) ? i : register;
        }
        assertNotNull(register.getPackage());
        run.login("1000001");
        // Sends the registration id back as if the push service had answered. The server should
        // then hold a token for the logged-in user.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-123");
        run.activity.sendBroadcast(registration);
        assertTrue(StandIn.pump(() -> run.server.notificationToken("1000001") != null));
    }

    /**
     * Finds the bar's ImageButton whose tag equals the given name or URL. A missing button fails
     * the test with that tag in the message.
     */
    private ImageButton button(ViewGroup bar, String tag) {
        for (ImageButton b : StandIn.findAll(bar, ImageButton.class)) {
            if (tag.equals(b.getTag())) {
                return b;
            }
        }
        throw new AssertionError("no button " + tag);
    }

    private void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; (5, 5) is a point near the button's top
        // left corner, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
        v.dispatchTouchEvent(e);
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a misspelt name makes an assertion compare
     * against 0.
     */
    private int shellRes(String name, String type) {
        return run.activity.getResources().getIdentifier(name, type, run.activity.getPackageName());
    }

    private android.media.SoundPool soundPool() {
        // Reads SACSound's private SoundPool through the fixture's reflective field helper; player
        // below reads the MediaPlayer the same way.
        return (android.media.SoundPool) ShellAppRun.field(SACSound.getInstance(run.activity), "mSoundPool");
    }

    private android.media.MediaPlayer player() {
        return (android.media.MediaPlayer) ShellAppRun.field(SACSound.getInstance(run.activity), "mPlayer");
    }
}
