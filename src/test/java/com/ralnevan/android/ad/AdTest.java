package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.ad.adsupport.AdIdHelper;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.android.login.LoginStateManager;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.appAdForce.android.AdManager;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ads, KR carrier billing and the ad-conversion report, from Ralnevan.initialize
 * in a started game activity; ad pages are played into the views' web view clients.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Command a loaded page sends when its ad can be shown; with should_open_dialog=1 it leads to
     * onReceiveAd, while the =0 form used below ends as a NO_FILL failure.
     */
    private static final String READY = "ngcore:///promotion_did_finish_loading#should_open_dialog=1";

    private PlatformServer server;
    private Application app;
    private Activity game;
    /**
     * Callback log written by every listener of a test; JUnit builds a new test instance per test
     * method, so it starts empty each time.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        server = StandIn.start();
        // Application context, used where the SDK starts an activity from the application rather
        // than from the game activity.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachAdViewReceivesItsAdAndFailsOnTimeout() throws Exception {
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(game, RalnevanAd.FrameId.FRAME_1);
        RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(game, RalnevanAd.FrameId.FRAME_2);
        RalnevanAdIconListView iconList = new RalnevanAdIconListView(game, RalnevanAd.FrameId.FRAME_3);
        // Parallel arrays: index i holds one ad, its web view and the path its loadAd must
        // request; FRAME_n travels as frame_id=n.
        RalnevanAd[] ads = {popup, offerwall, iconList};
        WebView[] views = {popup.webView, offerwall.webView, iconList.webView};
        String[] paths = {"/_xpromo_show_popup", "/_xpromo_show_offerwall", "/_xpromo_show_iconlist"};

        for (int i = 0; i < ads.length; i++) {
            ads[i].setAdListener(listener("ad" + i));
            ads[i].loadAd();
            String url = shadowOf(views[i]).getLastLoadedUrl();
            // For i=1, the offerwall, the expected URL is base +
            // "/_xpromo_show_offerwall?frame_id=2".
            assertEquals(server.getBaseUrl() + paths[i] + "?frame_id=" + (i + 1), url);
            // The page reports it finished loading, then sends the ready command; only after both
            // does isReady hold.
            client(views[i]).onPageFinished(views[i], url);
            client(views[i]).shouldOverrideUrlLoading(views[i], READY);
            assertTrue(ads[i].isReady());
        }
        // The game shows the dialogs it received; the page closes them.
        popup.show();
        offerwall.show();
        StandIn.idle();
        // dismiss_window from the popup's page closes that dialog and fires onDismissScreen for
        // ad0 alone.
        client(views[0]).shouldOverrideUrlLoading(views[0], "ngcore:///dismiss_window");
        StandIn.idle();
        assertFalse(popup.isShowing());
        assertEquals("[ad0 receive, ad1 receive, ad2 receive, ad0 present, ad1 present, ad0 dismiss]",
                events.toString());

        // A page that does not report within 3 s fails as a network error.
        events.clear();
        // Reloads all three but sends only onPageFinished, never the ready command, so each page
        // is left waiting on its timer.
        for (int i = 0; i < ads.length; i++) {
            ads[i].loadAd();
            client(views[i]).onPageFinished(views[i], shadowOf(views[i]).getLastLoadedUrl());
        }
        // Running looper work does not fire those timers, so no failure has arrived yet.
        StandIn.idle();
        assertTrue(events.isEmpty());
        // the pages' timers are real ones: wait for all three to fire
        assertTrue(StandIn.pump(() -> events.size() == 3));
        // The three timers can fire in any order; sorting keeps the comparison independent of it.
        Collections.sort(events);
        assertEquals("[ad0 failed NETWORK_ERROR, ad1 failed NETWORK_ERROR, ad2 failed NETWORK_ERROR]",
                events.toString());
        assertFalse(popup.isReady());
        // A failed view loads an error page whose text contains the Japanese for network error.
        assertTrue(shadowOf(views[0]).getLastLoadData().data.contains("ネットワークエラー"));
    }

    @Test
    public void anAdRetriedFromItsFailureCallbackReportsTheRetrysResult() {
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        RalnevanAd[] ads = {new RalnevanAdPopupDialog(game, RalnevanAd.FrameId.FRAME_1),
                new RalnevanAdOfferwall(game, RalnevanAd.FrameId.FRAME_2),
                new RalnevanAdIconListView(game, RalnevanAd.FrameId.FRAME_3)};
        WebView[] views = {((RalnevanAdPopupDialog) ads[0]).webView, ((RalnevanAdOfferwall) ads[1]).webView,
                ((RalnevanAdIconListView) ads[2]).webView};
        for (int i = 0; i < ads.length; i++) {
            final RalnevanAdListener log = listener("ad" + i);
            ads[i].setAdListener(new RalnevanAdListener() {
                public void onReceiveAd(RalnevanAd ad) {
                    log.onReceiveAd(ad);
                }

                public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
                    log.onFailedToReceiveAd(ad, errorCode);
                    // Reloads inside the failure callback; the expected log shows the next READY
                    // still yields a receive for the retried load.
                    ad.loadAd(); // the game retries at once
                }

                public void onPresentScreen(RalnevanAd ad) {
                }

                public void onDismissScreen(RalnevanAd ad) {
                }

                public void onLeaveApplication(RalnevanAd ad) {
                }
            });
            ads[i].loadAd();
            // should_open_dialog=0 fails the first load as NO_FILL, whose callback reloads; READY
            // then goes to the reloaded page.
            client(views[i]).shouldOverrideUrlLoading(views[i], "ngcore:///promotion_did_finish_loading#should_open_dialog=0");
            client(views[i]).shouldOverrideUrlLoading(views[i], READY);
        }
        // For each ad in order, its failure comes before the receive from its retry.
        assertEquals("[ad0 failed NO_FILL, ad0 receive, ad1 failed NO_FILL, ad1 receive, ad2 failed NO_FILL, ad2 receive]",
                events.toString());
    }

    @Test
    public void anAdPageWithoutAdFailsAsNoFill() {
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        RalnevanAdIconListView iconList = new RalnevanAdIconListView(game, RalnevanAd.FrameId.FRAME_1);
        iconList.setAdListener(listener("icons"));
        iconList.loadAd();
        WebView view = iconList.webView;
        client(view).shouldOverrideUrlLoading(view, "ngcore:///promotion_did_finish_loading#should_open_dialog=0");
        // Login and purchase commands are not for ad pages, and only one result reaches the game.
        client(view).shouldOverrideUrlLoading(view, "ngcore:///iab_purchase?order_id=1");
        // After the NO_FILL, the purchase command changes nothing: the ad stays not ready and the
        // log keeps a single failure.
        assertFalse(iconList.isReady());
        assertEquals("[icons failed NO_FILL]", events.toString());
        assertTrue(shadowOf(view).getLastLoadData().data.contains("ネットワークエラー"));
    }

    @Test
    public void adViewsNeedAFrame() {
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        try {
            // Built without a FrameId, the offerwall must throw IllegalArgumentException from its
            // constructor or loadAd; the AssertionError is reached only if neither throws.
            new RalnevanAdOfferwall(game).loadAd();
            throw new AssertionError("an offerwall without a frame loaded");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void adPageOpensTheDashboardAndLeavesTheApplication() {
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(game, RalnevanAd.FrameId.FRAME_1);
        popup.setAdListener(listener("popup"));
        popup.loadAd();
        popup.show();
        StandIn.idle();
        WebView view = popup.webView;
        String page = server.getBaseUrl() + "/promo";
        // The page URL is Uri-encoded into the url fragment parameter; the dashboard receives it
        // decoded as the default_url extra.
        client(view).shouldOverrideUrlLoading(view, "ngcore:///open_dashboard#url=" + android.net.Uri.encode(page));
        // The dashboard is started from the application, so it is read from the application's
        // shadow, not the game activity's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RalnevanDashboardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(page, started.getStringExtra("default_url"));

        // dismiss_window with an sdk_out URL fires onLeaveApplication before onDismissScreen.
        client(view).shouldOverrideUrlLoading(view,
                "ngcore:///dismiss_window#sdk_out=" + android.net.Uri.encode("http://127.0.0.1/app"));
        StandIn.idle();
        // No receive appears because the popup was shown without a ready command.
        assertEquals("[popup present, popup leave, popup dismiss]", events.toString());
    }

    @Test
    public void offerwallFooterLogoutAndLoginRequest() {
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(game, RalnevanAd.FrameId.FRAME_1);
        offerwall.setAdListener(listener("wall"));
        // Shown without loadAd, so the log starts with present.
        offerwall.show();
        StandIn.idle();
        WebView view = offerwall.webView;
        // The footer's back-to-game button closes the offerwall.
        offerwall.findViewById(game.getResources().getIdentifier("ralnevan_footer_back_to_game", "id",
                game.getPackageName())).performClick();
        StandIn.idle();
        assertFalse(offerwall.isShowing());

        offerwall.show();
        StandIn.idle();
        // The logout command makes the web view load base + "/_logout".
        client(view).shouldOverrideUrlLoading(view, "ngcore:///logout");
        assertEquals(server.getBaseUrl() + "/_logout", shadowOf(view).getLastLoadedUrl());
        // please_login=1 marks login as required and closes the offerwall.
        client(view).shouldOverrideUrlLoading(view, "ngcore:///session_callback?please_login=1");
        StandIn.idle();
        assertTrue(LoginStateManager.getInstance().isLoginRequired());
        assertFalse(offerwall.isShowing());
        assertEquals("[wall present, wall dismiss, wall present, wall dismiss]", events.toString());
    }

    @Test
    public void krTstorePurchaseShowsTheDonePageWhenPaidAndClosesOtherwise() throws Exception {
        game = StandIn.startGame(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX, "12345");
        // bp_ip and bp_port point the billing connection at the server started in setUp.
        String purchase = "ngcore:///kr_tstore_purchase?app_id=A1&product_id=P1&t_id=T1&price=100"
                + "&bp_ip=127.0.0.1&bp_port=" + server.getPort();

        // Marks transaction T1 as paid with status 3, which the done page below carries as
        // status=3.
        KRTStoreController.getInstance().setPaid("T1", 3);
        // Opening the bank starts the dashboard; openStarted brings that activity up and webViewIn
        // finds its web view.
        Service.showBankUi(null);
        RalnevanDashboardActivity dashboard = StandIn.openStarted(RalnevanDashboardActivity.class);
        WebView view = StandIn.webViewIn(dashboard.getWindow().getDecorView());
        // true means the client handles the purchase command itself instead of letting the web
        // view load it.
        assertTrue(client(view).shouldOverrideUrlLoading(view, purchase));
        StandIn.idle();
        assertEquals(server.getBaseUrl() + "/_coin_done?type=1&status=3", shadowOf(view).getLastLoadedUrl());
        assertFalse(dashboard.isFinishing());

        // The same purchase again is not paid: the store answers with an error and the bank closes.
        assertTrue(client(view).shouldOverrideUrlLoading(view, purchase));
        StandIn.idle();
        // isFinishing shows the dashboard activity was finished, closing the bank.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void krOfferwallClosesOnAnUnpaidOllehPurchase() {
        game = StandIn.startGame(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX, "12345");
        RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(game, RalnevanAd.FrameId.FRAME_1);
        offerwall.setAdListener(listener("wall"));
        offerwall.show();
        StandIn.idle();
        WebView view = offerwall.webView;
        // No paid state is set for di_id D1, so the purchase is unpaid and the offerwall closes:
        // present then dismiss.
        client(view).shouldOverrideUrlLoading(view,
                "ngcore:///kr_olleh_purchase?user_id=U&app_id=A&olleh_app_id=O&di_id=D1");
        StandIn.idle();
        assertFalse(offerwall.isShowing());
        assertEquals("[wall present, wall dismiss]", events.toString());
    }

    @Test
    public void conversionAndUserIdReachTheAdManagerInProductionJp() {
        // AdManager keeps static lists that outlive a test, so both are cleared before recording.
        AdManager.conversions.clear();
        AdManager.userIds.clear();
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.PRODUCTION, "12345");
        NativeSDKWrapper.initialize(game);
        NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();
        // Two launch notices are sent, yet the assertion below expects a single conversion.
        NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();
        UserSession.getInstance().setUserId("user-9");
        GameSettings.getInstance().sendUserId();

        assertEquals(1, AdManager.conversions.size());
        String[] sent = AdManager.conversions.get(0);
        // sent[0] is the report URL with the app id and a device id parameter; sent[1] is the app
        // id with "a" appended, here "12345a".
        assertTrue(sent[0], sent[0].contains("/_aff_app_launch?app_id=12345&sdk_device_id="));
        assertEquals("12345a", sent[1]);
        assertEquals("[user-9]", AdManager.userIds.toString());
    }

    @Test
    public void noConversionIsReportedOutsideProduction() {
        AdManager.conversions.clear();
        // Same steps in SANDBOX; the conversion list must stay empty.
        game = StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12345");
        NativeSDKWrapper.initialize(game);
        NativeSDKWrapper.getInstance().notifyAppLaunchForAdnetCPI();
        assertTrue(AdManager.conversions.isEmpty());
    }

    @Test
    public void advertisingIdIsNullWithoutAProvider() throws Exception {
        // "unset" tells a callback that delivered null apart from one that never ran.
        final String[] id = {"unset"};
        final CountDownLatch done = new CountDownLatch(1);
        AdIdHelper.requestAdId(app, new AdIdHelper.OnCompleteListener() {
            @Override
            public void onAdIdReceived(String adId) {
                id[0] = adId;
                done.countDown();
            }
        });
        // The callback can come from another thread; the latch waits for it up to 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNull(id[0]);
    }

    /**
     * Builds a listener that logs each callback as "name receive", "name failed CODE", "name
     * present", "name dismiss" or "name leave".
     */
    private RalnevanAdListener listener(final String name) {
        return new RalnevanAdListener() {
            @Override
            public void onReceiveAd(RalnevanAd ad) {
                events.add(name + " receive");
            }

            @Override
            public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode) {
                events.add(name + " failed " + errorCode);
            }

            @Override
            public void onPresentScreen(RalnevanAd ad) {
                events.add(name + " present");
            }

            @Override
            public void onDismissScreen(RalnevanAd ad) {
                events.add(name + " dismiss");
            }

            @Override
            public void onLeaveApplication(RalnevanAd ad) {
                events.add(name + " leave");
            }
        };
    }

    private static WebViewClient client(WebView view) {
        // Robolectric's shadow returns the client the ad view installed, so tests can call its
        // callbacks as a page would trigger them.
        return shadowOf(view).getWebViewClient();
    }
}
