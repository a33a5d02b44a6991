package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Google Play billing v3 and legacy market billing from an iab_purchase command played
 * into the dashboard's web client, against the store stand-ins and the stand-in payment server.
 * The test plays the system's part: it starts the activities and services that the app starts and
 * hands the buy page's answer back to the activity that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String USER = "user-9";

    private PlatformServer server;
    private Application app;
    private RalnevanDashboardActivity dashboard;
    private WebView webView;

    @Before
    public void setUp() {
        // Each test gets a new server, stopped in tearDown, so receipts and balances don't carry
        // over.
        server = StandIn.start();
        server.addProduct("coin100", 100);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // The legacy tests turn v3 support off, and the other tests expect it on.
        IInAppBillingService.Stub.setBillingSupported(true);
    }

    /** Opens the bank UI (Service.showBankUi) from an initialized SDK. */
    private void openBank() throws Exception {
        initialize();
        Service.showBankUi(null);
        // showBankUi only records a request for the dashboard, so the test builds the activity
        // itself from that intent.
        Intent intent = await(() -> nextStarted(RalnevanDashboardActivity.class.getName()));
        dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class, intent).setup().get();
        webView = StandIn.webViewIn(dashboard.getWindow().getDecorView());
        StandIn.idle();
    }

    /** Initializes the SDK from a game activity, as the shell app does, with a signed-in user. */
    private void initialize() {
        StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12000001");
        UserSession.getInstance().setUserId(USER);
    }

    private void playPurchase() {
        playPurchase("coin100");
    }

    private void playPurchase(String product) {
        // Calls the web client's URL hook directly with the iab_purchase command, for order-1 at a
        // unit price of 100, as the page would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "ngcore:///iab_purchase?order_id=order-1&product_id=" + product + "&unit_price=100&type=coin");
    }

    /** Starts the v3 buy activity and hands it the buy page's answer, as the system would. */
    private void answerBuyPage() throws Exception {
        Intent intent = await(() -> nextStarted(GoogleInAppBillingV3Activity.class.getName()));
        Activity buying = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, intent).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(buying).getLastIntentSenderRequest();
        Intent buyPage = await(() -> nextStarted(null));
        Instrumentation.ActivityResult answer = IInAppBillingService.Stub.buyPageResult(buyPage);
        // Delivers the answer under the request code the activity used, as the system would.
        shadowOf(buying).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
    }

    @Test
    public void v3UnpaidPurchaseLandsOnTheErrorPage() throws Exception {
        openBank();
        playPurchase();
        answerBuyPage();

        String page = await(() -> loaded("/_coin_iab_err"));
        // Without setPaid, the answer is not a payment, so no receipt may reach the server.
        assertTrue(page, page.contains("ErrFailedCoin=1"));
        assertTrue(server.receipts().isEmpty());
    }

    @Test
    public void v3PaidPurchasePostsTheReceiptOnceConsumesItAndLandsOnTheDonePage() throws Exception {
        IInAppBillingService.Stub.setPaid("coin100");
        openBank();
        playPurchase();
        answerBuyPage();

        await(() -> loaded("/_coin_iab_done"));
        // Exactly one purchase request means the receipt was posted once.
        assertEquals(1, server.requests().stream().filter(r -> r.path.equals("/_api_currency_purchase")).count());
        assertEquals(100, server.getBalance(USER));
        assertEquals("google_checkout_v3",
                new JSONObject(server.lastRequest("/_api_currency_purchase").body).getString("method"));
        assertTrue("consumed", IInAppBillingService.Stub.asInterface(null)
                .getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void bankUiResendsAnUnconsumedV3Purchase() throws Exception {
        // A purchase paid in an earlier run that ended before its receipt was sent.
        IInAppBillingService.Stub.setPaid("coin100");
        // Records a paid buy for order-0 with no dashboard open, which leaves an unconsumed
        // purchase behind.
        IInAppBillingService.Stub.buyPageResult(new Intent().putExtra("sku", "coin100")
                .putExtra("packageName", app.getPackageName())
                .putExtra("developerPayload", "{\"key\":\"order-0\",\"unitPrice\":\"100\"}"));
        initialize();

        Service.showBankUi(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog());
        // Accepting the dialog that showBankUi raises for the pending purchase sends its receipt.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent bank = await(() -> nextStarted(RalnevanDashboardActivity.class.getName()));
        // The bank then opens straight on the done page.
        assertTrue(bank.getStringExtra("default_url"), bank.getStringExtra("default_url").endsWith("/_coin_iab_done"));
        assertEquals(1, server.receipts().size());
        assertEquals(100, server.getBalance(USER));
    }

    @Test
    public void legacyPathWhenV3IsUnsupported() throws Exception {
        IInAppBillingService.Stub.setBillingSupported(false);
        IMarketBillingService.Stub.setPaid("coin100");
        openBank();
        playPurchase();

        await(() -> loaded("/_coin_iab_done"));
        await(() -> server.receipts().size() == 1 ? "sent" : null);
        JSONObject receipt = new JSONObject(server.receipts().get(0));
        String notificationId = receipt.getJSONArray("orders").getJSONObject(0).getString("notificationId");
        await(() -> IMarketBillingService.Stub.isConfirmed(notificationId) ? "confirmed" : null);
        assertEquals(100, server.getBalance(USER));
        assertEquals("google_checkout",
                new JSONObject(server.lastRequest("/_api_currency_purchase").body).getString("method"));
        assertTrue("the stored receipt is removed once accepted",
                app.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void legacyReceiptTheServerFailsStaysStoredAndIsResentFromTheBankUi() throws Exception {
        IInAppBillingService.Stub.setBillingSupported(false);
        IMarketBillingService.Stub.setPaid("coin200"); // a product the payment server does not know yet
        openBank();
        playPurchase("coin200");

        // The purchase request reached the server, but no receipt was accepted because the product
        // was unknown.
        await(() -> server.receipts().isEmpty() && server.lastRequest("/_api_currency_purchase") != null ? "sent" : null);
        SharedPreferences stored = app.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE);
        // The failed receipt stays as one entry in the orphaned-data preferences.
        await(() -> stored.getAll().size() == 1 ? "kept" : null);

        // Now that the product is known, the resend offered by the bank UI's dialog is accepted,
        // the stored entry goes and the balance rises by 200.
        server.addProduct("coin200", 200);
        Service.showBankUi(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> server.receipts().size() == 1 ? "sent" : null);
        await(() -> stored.getAll().isEmpty() ? "removed" : null);
        assertEquals(200, server.getBalance(USER));
    }

    @Test
    public void legacyUnpaidPurchaseEndsTheCallbackWithoutAReceipt() throws Exception {
        IInAppBillingService.Stub.setBillingSupported(false);
        openBank();
        playPurchase();

        await(() -> loaded("/_coin_iab_done"));
        // Even unpaid, the legacy flow ends on the done page, so the empty receipt list is what
        // tells the two cases apart.
        assertTrue(server.receipts().isEmpty());
    }

    // ---- the system's part -------------------------------------------------------------------

    /** Runs the started billing services and the main looper until the condition gives a value. */
    private <T> T await(Callable<T> condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give the roughly 10 s named in the failure message, not
        // counting the work done in each round.
        for (int i = 0; i < 1000; i++) {
            StandIn.idle();
            Intent started;
            // Robolectric records started services without running them, so each BillingService
            // intent is run here; other service intents are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null
                        && BillingService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(BillingService.class, started).create().startCommand(0, i + 1);
                    StandIn.idle();
                }
            }
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not reached within 10 s");
    }

    /** The next started activity of that class (null: one outside the app, such as the buy page). */
    private Intent nextStarted(String className) {
        Intent intent;
        // Started activities of other classes are taken off the queue and dropped, so a later call
        // won't see them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String started = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            // A null className matches only intents that have no component.
            if (className == null ? started == null : className.equals(started)) {
                return intent;
            }
        }
        return null;
    }

    private String loaded(String path) {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Only the last loaded URL counts, so a page that was loaded and then left is missed.
        return url != null && url.contains(path) ? url : null;
    }
}
