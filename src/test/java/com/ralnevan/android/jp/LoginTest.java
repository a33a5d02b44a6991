package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.obtarel.shellappclient.ShellAppRun;

/**
 * Login, logout and the account dialogs against the stand-in server, from the
 * launched shell app or from Ralnevan.initialize in a started activity; pages are played into the
 * dialogs' web view clients.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private PlatformServer server;
    /**
     * Set only by launchShell; tearDown uses it to choose what to stop.
     */
    private ShellAppRun shell;
    /**
     * The activity the listener is registered on, from whichever start route the test used.
     */
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandIn.start();
    }

    /** Ralnevan.initialize from a started game activity, with the recording listener. */
    private void startSdk() {
        // The consumer key and secret are registered with the server before the game starts.
        server.addConsumer("key", "secret");
        activity = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12000001");
        listen();
    }

    /** Launches the shell app as the launcher does (it initializes the SDK and checks the login). */
    private void launchShell() {
        shell = new ShellAppRun(server);
        activity = shell.launch();
        listen();
    }

    private void listen() {
        Ralnevan.addPlatformListener(activity, new Ralnevan.PlatformListener() {
            public void onLoginRequired() {
                events.add("required");
            }

            public void onLoginComplete(String userId) {
                events.add("complete:" + userId);
            }

            public void onLoginCancel() {
                events.add("cancel");
            }

            public void onLoginError(Error error) {
                events.add("error");
            }

            public void onSplashComplete() {
            }
        });
        // idle after registering, so queued startup work runs before the test continues.
        StandIn.idle();
    }

    @After
    public void tearDown() {
        // Non-null only after launchShell, in which case the shell is stopped instead of the
        // server directly.
        if (shell != null) {
            shell.stop();
        } else {
            server.stop();
        }
    }

    @Test
    public void theLaunchedShellLoadsTheSignedCheckAndTheServerCallbackLogsIn() throws Exception {
        launchShell();
        WebView login = awaitCheck();
        Uri check = Uri.parse(shadowOf(login).getLastLoadedUrl());
        // The query is cleared so that only the base and the /_sdk_chk_and_auth path are compared.
        assertEquals(server.getBaseUrl() + "/_sdk_chk_and_auth", check.buildUpon().clearQuery().build().toString());
        assertEquals("12000001", check.getQueryParameter("game_id"));
        // Before login, the oauth_token parameter is present but empty, while the consumer key and
        // signature are already set.
        assertEquals("", check.getQueryParameter("oauth_token"));
        assertFalse(check.getQueryParameter("oauth_consumer_key").isEmpty());
        assertNotNull(check.getQueryParameter("oauth_signature"));

        String[] token = server.issueToken("user-42");
        // loggedIn builds the login callback URL from the user id and the token pair.
        play(login, StandIn.loggedIn("user-42", token));

        assertEquals("[complete:user-42]", events.toString());
        assertEquals("user-42", UserSession.getInstance().getUserId());
        // Index 0 of the issued pair becomes the session's token.
        assertEquals(token[0], UserSession.getInstance().getCredentials().getToken());
    }

    @Test
    public void theLogoutDialogsOkLoadsLogoutAndClearsTheSession() throws Exception {
        launchShell();
        WebView login = awaitCheck();
        play(login, StandIn.loggedIn("user-42", server.issueToken("user-42")));
        List<String> result = showLogoutDialog();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK does not log out at once: it loads /_logout into the same login WebView.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idle();
        assertEquals(server.getBaseUrl() + "/_logout", shadowOf(login).getLastLoadedUrl());

        // The logout finishes only when the page answers please_login; then onSuccess fires once
        // and the session is cleared.
        play(login, "ngcore:///session_callback?please_login=1");
        assertEquals("[success]", result.toString());
        assertNull(UserSession.getInstance().getUserId());
        // String.valueOf turns a null token into "null", which replace removes, so both a null and
        // an empty token pass.
        assertEquals("", String.valueOf(UserSession.getInstance().getCredentials().getToken()).replace("null", ""));
    }

    @Test
    public void theLogoutDialogsCancelKeepsTheSession() throws Exception {
        startSdk();
        WebView login = checkLoginStatus();
        play(login, StandIn.loggedIn("user-42", server.issueToken("user-42")));
        List<String> result = showLogoutDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.idle();
        // Cancel runs onCancel once and leaves user-42 logged in.
        assertEquals("[cancel]", result.toString());
        assertEquals("user-42", UserSession.getInstance().getUserId());
    }

    @Test
    public void theNicknamePageEndsInOnSuccessAndMarksTheNickname() throws Exception {
        startSdk();
        final List<Boolean> result = new ArrayList<Boolean>();
        Ralnevan.showNicknameRegistrationDialog("taro", new Ralnevan.OnNicknameRegistrationComplete() {
            public void onSuccess(boolean alreadyRegistered) {
                result.add(alreadyRegistered);
            }
        });
        StandIn.idle();
        WebView page = shownWebView();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/_sdk_nm_reg", url.getPath());
        // The name passed to showNicknameRegistrationDialog is sent as the hint query parameter.
        assertEquals("taro", url.getQueryParameter("hint"));

        // only the whole command closes the page
        play(page, "ngcore:///window");
        // The bare window command runs no callback.
        assertTrue(result.isEmpty());
        // The fragment's nickname_already_registered=true is passed on as onSuccess(true) and
        // marks the nickname as registered in the session.
        play(page, "ngcore:///dismiss_window#nickname_already_registered=true");
        assertEquals("[true]", result.toString());
        assertTrue(UserSession.getInstance().isNicknameRegistered());
    }

    @Test
    public void anOutCommandToThisGamesSchemeLogsOutInsteadOfLeaving() throws Exception {
        startSdk();
        WebView login = checkLoginStatus();
        play(login, StandIn.loggedIn("user-42", server.issueToken("user-42")));
        // A null callback is accepted here.
        Ralnevan.showNicknameRegistrationDialog("taro", null);
        StandIn.idle();
        // The out URL uses this game's own scheme, with app id 12000001, and ends in a logout that
        // loads /_logout in the login WebView.
        play(shownWebView(), "ngcore:///out?url=" + URLEncoder.encode("ralnevan-jp-12000001://top", "UTF-8"));
        assertNull(UserSession.getInstance().getUserId());
        assertEquals(server.getBaseUrl() + "/_logout", shadowOf(login).getLastLoadedUrl());
    }

    @Test
    public void theUpgradeAndShareMessagePagesEndInOnDismiss() throws Exception {
        startSdk();
        final List<String> result = new ArrayList<String>();
        Ralnevan.openUpgradeDialog(Ralnevan.TargetUserGrade.GRADE2, new Ralnevan.OnUpgradeDialogComplete() {
            public void onDismiss() {
                result.add("dismiss");
            }
        });
        StandIn.idle();
        WebView page = shownWebView();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/_sdk_upgrade", url.getPath());
        // GRADE2 is sent as targetGrade=2.
        assertEquals("2", url.getQueryParameter("targetGrade"));
        play(page, "ngcore:///dismiss_window");
        assertEquals("[dismiss]", result.toString());
        // dismiss_window runs onDismiss once and closes the upgrade dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        com.ralnevan.android.social.jp.Service.shareMessage("level 3!", "News", null, () -> result.add("shared"));
        StandIn.idle();
        Uri share = Uri.parse(shadowOf(shownWebView()).getLastLoadedUrl());
        assertEquals("/_sdk_share_message", share.getPath());
        // The message text is sent as the message query parameter of /_sdk_share_message.
        assertEquals("level 3!", share.getQueryParameter("message"));
        play(shownWebView(), "ngcore:///dismiss_window");
        // The share callback runs after the earlier dismiss entry, so both appear in order.
        assertEquals("[dismiss, shared]", result.toString());
    }

    @Test
    public void aRememberMeTokenFromTheTokenUpdateIsSentWithTheNextLoginPage() throws Exception {
        startSdk();
        WebView login = checkLoginStatus();
        String[] token = server.issueToken("user-9");
        // A token update that also carries remember_me_token, here remember-1.
        play(login, "ngcore:///oauth_callback?user_id=user-9&oauth_token=" + token[0] + "&oauth_token_secret="
                + token[1] + "&oauth_expires_in=3600&remember_me_token=remember-1");
        assertEquals("[complete:user-9]", events.toString());

        Ralnevan.showLoginDialog();
        StandIn.idle();
        // The next login page loaded into the same WebView sends the stored remember_me_token.
        assertEquals("remember-1", Uri.parse(shadowOf(login).getLastLoadedUrl()).getQueryParameter("remember_me_token"));
    }

    @Test
    public void aTokenUpdateFeedbackUploadsThePushRegistrationIdOnceLoggedIn() throws Exception {
        startSdk();
        // A registration broadcast to this package hands C2DMBaseReceiver the id registration-5.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(activity.getPackageName()).putExtra("registration_id", "registration-5"));
        StandIn.idle();
        assertEquals("registration-5", C2DMBaseReceiver.getRegistrationId());
        WebView login = checkLoginStatus();
        // The feedbacks entry of type remote_notification_token_update makes the SDK upload the
        // stored registration id for user-5.
        play(login, StandIn.loggedIn("user-5", server.issueToken("user-5")) + "&feedbacks="
                + URLEncoder.encode("[{\"type\":\"remote_notification_token_update\"}]", "UTF-8"));
        // The upload is asynchronous; pump waits until the server holds a token for user-5, sent
        // as deviceToken.
        assertTrue(StandIn.pump(() -> server.notificationToken("user-5") != null));
        assertEquals("registration-5", server.notificationToken("user-5").getString("deviceToken"));
    }

    @Test
    public void anSsoResponseOpeningTheProxyActivityLoadsTheSignedSsoEnd() throws Exception {
        startSdk();
        WebView login = checkLoginStatus();
        // An ACTION_VIEW intent on the game's scheme with an sso_response path, as another app
        // would send it.
        Intent fromOtherApp = new Intent(Intent.ACTION_VIEW,
                Uri.parse("ralnevan-jp-12000001:///sso_response?token=sso-7&provider=portal"));
        // setup runs the proxy activity through create, start and resume.
        Robolectric.buildActivity(RalnevanProxyActivity.class, fromOtherApp).setup();
        StandIn.idle();
        Uri end = Uri.parse(shadowOf(login).getLastLoadedUrl());
        // The SSO end is loaded into the login WebView as /_lg with sso=end, the received token
        // and a signature, while the login dialog is showing.
        assertEquals("/_lg", end.getPath());
        assertEquals("end", end.getQueryParameter("sso"));
        assertEquals("sso-7", end.getQueryParameter("token"));
        assertNotNull(end.getQueryParameter("oauth_signature"));
        assertTrue(StandIn.loginDialog().isShowing());
    }

    @Test
    public void theFriendPickerEndsInOnPickedWithThePickedIds() throws Exception {
        startSdk();
        final List<String> result = new ArrayList<String>();
        Service.openFriendPicker(3, new Service.OnFriendPickerComplete() {
            public void onPicked(ArrayList<String> userIds) {
                result.add("picked:" + userIds);
            }

            public void onInviteSent(ArrayList<String> userIds) {
                result.add("invited:" + userIds);
            }

            public void onDismiss() {
                result.add("dismiss");
            }
        });
        StandIn.idle();
        WebView page = shownWebView();
        // The limit passed to openFriendPicker is sent as maxFriendsToSelect.
        assertEquals("3", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("maxFriendsToSelect"));
        // The comma-separated user_ids in the fragment arrive in onPicked as the list [u1, u2].
        play(page, "ngcore:///users_picked#user_ids=u1,u2");
        assertEquals("[picked:[u1, u2]]", result.toString());
    }

    // --- helpers

    private WebView checkLoginStatus() throws Exception {
        Ralnevan.checkLoginStatus();
        return awaitCheck();
    }

    private WebView awaitCheck() throws Exception {
        // Polls ShellAppRun.checkLoaded until it is true, failing the test otherwise.
        assertTrue("the check is loaded", StandIn.pump(ShellAppRun::checkLoaded));
        return ShellAppRun.loginWebView();
    }

    private static void play(WebView webView, String url) {
        assertTrue(StandIn.play(webView, url));
    }

    private static WebView shownWebView() {
        // The latest dialog must be showing before its WebView is returned.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return StandIn.webViewIn(d.getWindow().getDecorView());
    }

    /** Shows the logout dialog; the list collects the callbacks it ends in. */
    private static List<String> showLogoutDialog() {
        // The callbacks fill this list after it is returned, once the test clicks a button on the
        // dialog.
        final List<String> result = new ArrayList<String>();
        Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
            public void onCancel() {
                result.add("cancel");
            }

            public void onSuccess() {
                result.add("success");
            }
        });
        StandIn.idle();
        return result;
    }
}
