package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.debit.DebitRequests;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Bank UI, community/portal/document/community button, balance button and coin
 * purchases, from Ralnevan.initialize in a started game activity against the stand-in server;
 * pages are played into the dashboard's web view client.
 */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
    /**
     * The session user whose balance the server stores and debits.
     */
    private static final String USER = "user-7";
    /**
     * The app id that every coin page URL must carry.
     */
    private static final String APP_ID = "12000077";

    private PlatformServer server;
    private Activity game;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandIn.start();
        // The sword costs 100 coins: one bought from 150 leaves 50, and two bought from 300 leave
        // 100.
        server.addItem("sword", "Sword", 100, server.getBaseUrl() + "/sword.png");
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, APP_ID);
        // The user id is set directly, with no login flow, so bank calls and balances refer to
        // user-7.
        UserSession.getInstance().setUserId(USER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- bank UI

    @Test
    public void bankUiOpensTheCoinPageAndThePlayedCloseCallsBackOnce() throws Exception {
        // The dismiss callback adds "dismiss" to events each time it runs; the test expects it to
        // run exactly once.
        Service.showBankUi(() -> events.add("dismiss"));
        RalnevanDashboardActivity dashboard = openDashboard();
        WebView webView = webViewOf(dashboard);
        // The bank UI loads the coin page /_coin_t with this app's id and location=500.
        assertEquals(server.getBaseUrl() + "/_coin_t?app_id=" + APP_ID + "&location=500",
                shadowOf(webView).getLastLoadedUrl());

        // The footer's back-to-game button closes the dashboard and reports to the caller.
        dashboard.findViewById(dashboard.getResources().getIdentifier("ralnevan_footer_back_to_game", "id", dashboard.getPackageName())).performClick();
        // idle lets the footer click's work run before the dashboard is checked for finishing and
        // the callback for firing once.
        StandIn.idle();
        assertTrue(dashboard.isFinishing());
        assertEquals("[dismiss]", events.toString());
    }

    @Test
    public void pageCommandsCloseTheDashboardAndDrawTheBadgeCounts() throws Exception {
        // hideCommunityButton clears the badge's counter, so the button is shown first for the
        // counter to exist when counts arrive.
        com.ralnevan.android.social.jp.Service.showCommunityButton(game, com.ralnevan.android.social.jp.Service.Gravity.TOP_LEFT, "basic");
        StandIn.idle();
        Service.showBankUi(() -> events.add("dismiss"));
        RalnevanDashboardActivity dashboard = openDashboard();
        WebView webView = webViewOf(dashboard);

        // num=3 becomes the counter text "3" and makes the badge icon visible; num_game is not
        // checked.
        play(webView, "ngcore:///notification_num_update#num=3&num_game=1");
        assertEquals("3", NotificationBadge.getInstance().getCounter().getText().toString());
        assertEquals(View.VISIBLE, NotificationBadge.getInstance().getIcon().getVisibility());

        // please_login also finishes the dashboard and fires the dismiss callback once, with no
        // second entry from the earlier count update.
        play(webView, "ngcore:///session_callback?please_login=1");
        assertTrue(dashboard.isFinishing());
        assertEquals("[dismiss]", events.toString());
    }

    @Test
    public void aSentMinimailOrAWrittenDiaryClosesTheDashboardAndShowsTheBadgeAgain() throws Exception {
        final List<Object> states = new ArrayList<Object>();
        // Records the info object of every notification posted, whatever its id.
        NotificationCenter.addObserver((id, info) -> states.add(info));
        // Both completion commands go through the same path, each on a freshly opened profile
        // dashboard for user-8.
        for (String done : new String[] {"ngcore:///minimail_sent", "ngcore:///diary_written"}) {
            Service.openUserProfile("user-8", () -> events.add("dismiss"));
            RalnevanDashboardActivity profile = openDashboard();
            play(webViewOf(profile), done);
            // The dashboard must be finishing straight after the command, before any idle.
            assertTrue(profile.isFinishing());
        }
        // Queued main-looper work runs before the recorded states are read.
        StandIn.idle();
        // 0 while the dashboard covers the badge, 1 once it has closed.
        assertEquals("[0, 1, 0, 1]", states.toString());
    }

    // ---- community, portal, profile, documents, community button

    @Test
    public void documentsAndTheUserProfileOpenTheirPages() throws Exception {
        // A LEGAL document opens the tokushoho page under the server base, and its callback adds
        // "legal".
        com.ralnevan.android.social.jp.Service.openDocument(
                com.ralnevan.android.social.jp.Service.DocumentType.LEGAL, () -> events.add("legal"));
        RalnevanDashboardActivity page = openDashboard();
        // The target URL is read from the dashboard intent's default_url extra, not from the
        // WebView.
        assertEquals(server.getBaseUrl() + "/thisgame/tokushoho", page.getIntent().getStringExtra("default_url"));
        // Backing out of the page closes it and runs the document callback once.
        page.onBackPressed();
        StandIn.idle();
        assertEquals("[legal]", events.toString());

        Service.openUserProfile("user-8", () -> events.add("profile"));
        // A user profile opens /_dashboard with the user's id as user_id.
        assertEquals(server.getBaseUrl() + "/_dashboard?user_id=user-8", openDashboard().getIntent().getStringExtra("default_url"));
    }

    @Test
    public void communityButtonSitsInItsCornerOpensThePortalAndHides() throws Exception {
        com.ralnevan.android.social.jp.Service.showCommunityButton(game, com.ralnevan.android.social.jp.Service.Gravity.BOTTOM_RIGHT, "blue");
        StandIn.idle();
        View badge = NotificationBadge.getInstance().getCounter();
        ViewGroup container = (ViewGroup) badge.getParent();
        // The button's container sits in the requested corner through its FrameLayout gravity,
        // here BOTTOM|RIGHT.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // The badge counter stays INVISIBLE until a count arrives.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // The container's first child is the button; a click opens the portal, loading /_dashboard
        // with no query.
        container.getChildAt(0).performClick();
        RalnevanDashboardActivity home = openDashboard();
        assertEquals(server.getBaseUrl() + "/_dashboard", shadowOf(webViewOf(home)).getLastLoadedUrl());

        com.ralnevan.android.social.jp.Service.hideCommunityButton();
        StandIn.idle();
        // Hiding detaches the container from its parent and clears the badge's counter reference.
        assertNull(container.getParent());
        assertNull(NotificationBadge.getInstance().getCounter());
    }

    // ---- balance button

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void balanceButtonDrawsTheFetchedBalanceAndOpensTheBankOnATap() throws Exception {
        server.setBalance(USER, 1234);
        BalanceButton button = Service.getBalanceButton(300, 100);
        // The first image is copied so that later drawing on the button's bitmap cannot change the
        // reference.
        Bitmap placeholder = button.getImage().copy(Bitmap.Config.ARGB_8888, false);
        // pump waits until the image differs from that copy, that is, until the fetched balance of
        // 1234 has been drawn.
        assertTrue("the balance is drawn over the placeholder",
                StandIn.pump(() -> !button.getImage().sameAs(placeholder)));

        button.performClick();
        // A tap on the button opens the coin page for this app.
        assertTrue(openDashboard().getIntent().getStringExtra("default_url").contains("/_coin_t?app_id=" + APP_ID));
    }

    // ---- coin purchases

    @Test
    public void purchaseLowersTheBalanceOnceAndTooLittleBalanceOffersTheBank() throws Exception {
        server.setBalance(USER, 150);
        // purchaseItems shows a confirmation alert; its positive button starts the debit, which
        // finishes asynchronously, hence the pump.
        DebitRequests.purchaseItems(sword(1), "first", recorder());
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIn.pump(() -> !events.isEmpty()));
        assertEquals("[success:authorized]", events.toString());
        // One sword at 100 taken from 150 leaves 50.
        assertEquals(50, server.getBalance(USER));

        events.clear();
        // Clears Robolectric's record of the last alert, so latestAlert waits for the new dialog
        // instead of returning the old one.
        ShadowAlertDialog.reset();
        DebitRequests.purchaseItems(sword(1), "second", recorder());
        // 50 is below the price of 100, so this alert is the low-balance warning, and no callback
        // has run yet.
        AlertDialog notEnough = latestAlert();
        assertTrue(events.isEmpty());
        // The warning's positive button opens the bank; backing out of it ends the purchase as a
        // single cancel, and the balance stays 50.
        click(notEnough, DialogInterface.BUTTON_POSITIVE);
        RalnevanDashboardActivity bank = openDashboard();
        bank.onBackPressed();
        StandIn.idle();
        assertEquals("[cancel]", events.toString());
        assertEquals(50, server.getBalance(USER));
    }

    @Test
    public void closingTheNotEnoughBalanceWarningCancelsOnceInBothFlows() throws Exception {
        server.setBalance(USER, 50);
        DebitRequests.purchaseItems(sword(1), "short", recorder());
        // The negative button on the low-balance warning cancels once; click idles, so the
        // callback has run by the assertion.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[cancel]", events.toString());

        events.clear();
        ShadowAlertDialog.reset();
        // The same warning appears when a server-created transaction for one sword is started
        // against a balance of 50.
        DebitRequests.startPurchase(server.createTransaction(USER, "sword", 1), recorder());
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[cancel]", events.toString());
    }

    @Test
    public void aGameServersTransactionIsConfirmedClosedAndCannotReopen() throws Exception {
        server.setBalance(USER, 300);
        // createTransaction returns the id of a transaction for two swords, 200 coins, which
        // startPurchase then confirms.
        String id = server.createTransaction(USER, "sword", 2);
        DebitRequests.startPurchase(id, recorder());
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIn.pump(() -> !events.isEmpty()));
        assertEquals("[success:authorized]", events.toString());
        // Two swords at 100 taken from 300 leave 100.
        assertEquals(100, server.getBalance(USER));

        events.clear();
        DebitRequests.closeTransaction(id, transactionRecorder());
        assertTrue(StandIn.pump(() -> !events.isEmpty()));
        // closeTransaction reports the transaction in the closed state.
        assertEquals("[success:closed]", events.toString());

        events.clear();
        DebitRequests.reopenTransaction(id, transactionRecorder());
        assertTrue(StandIn.pump(() -> !events.isEmpty()));
        // Reopening a closed transaction fails with 409, and the balance is unchanged.
        assertEquals("[error:409]", events.toString());
        assertEquals(100, server.getBalance(USER));
    }

    @Test
    public void stoppedSalesAndARestrictedBalanceEndInAnError() throws Exception {
        // With the bank closed, the purchase ends in error 503 without any confirmation click.
        server.setBankOpen(false);
        DebitRequests.purchaseItems(sword(1), "closed", recorder());
        assertTrue(StandIn.pump(() -> !events.isEmpty()));
        assertEquals("[error:503]", events.toString());

        events.clear();
        server.setBankOpen(true);
        // A restricted user's purchase fails with 409 and still leaves an alert shown.
        server.restrictUser(USER, true);
        DebitRequests.purchaseItems(sword(1), "restricted", recorder());
        assertTrue(StandIn.pump(() -> !events.isEmpty()));
        assertEquals("[error:409]", events.toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- helpers

    private ArrayList<Debit.BillingItem> sword(int quantity) throws Exception {
        // The ItemData carries only the sword id; the list holds this one entry with the given
        // quantity.
        Debit.BillingItem item = new Debit.BillingItem();
        item.setItem(ItemData.createFromJson(new JSONObject().put("id", "sword")));
        item.setQuantity(quantity);
        ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
        items.add(item);
        return items;
    }

    /**
     * Each callback appends one entry: success with the transaction state, error with its code, or
     * cancel; tests compare the list's toString.
     */
    private Debit.OnProcessTransactionWithDialogComplete recorder() {
        return new Debit.OnProcessTransactionWithDialogComplete() {
            public void onSuccess(Debit.Transaction transaction) {
                events.add("success:" + transaction.getState());
            }

            public void onError(Error error) {
                events.add("error:" + error.getCode());
            }

            public void onCancel() {
                events.add("cancel");
            }
        };
    }

    /**
     * The same recording for close and reopen, whose callback type has no cancel.
     */
    private Debit.OnProcessTransactionComplete transactionRecorder() {
        return new Debit.OnProcessTransactionComplete() {
            public void onSuccess(Debit.Transaction transaction) {
                events.add("success:" + transaction.getState());
            }

            public void onError(Error error) {
                events.add("error:" + error.getCode());
            }
        };
    }

    private RalnevanDashboardActivity openDashboard() {
        // Returns the dashboard activity that StandIn reports as started.
        return StandIn.openStarted(RalnevanDashboardActivity.class);
    }

    private static WebView webViewOf(Activity activity) {
        return StandIn.webViewIn(activity.getWindow().getDecorView());
    }

    private static void play(WebView webView, String url) {
        assertTrue(StandIn.play(webView, url));
    }

    private static void click(AlertDialog dialog, int which) {
        // Idles after the click, so the handler's immediate effects are visible to the next
        // assertion.
        dialog.getButton(which).performClick();
        StandIn.idle();
    }

    private static AlertDialog latestAlert() {
        // Fails the test unless some alert appears while pumping.
        assertTrue(StandIn.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
