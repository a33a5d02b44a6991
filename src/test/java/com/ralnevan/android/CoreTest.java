/*
 * Checks through Robolectric that Ralnevan.initialize, given a region, server mode, keys, app id
 * and a started activity, fills the process-wide singletons: GameSettings, ActivityStateManager,
 * ServerConfig, UserSession and LoginControllerBase. Each test gets a PlatformServer from
 * StandIn.start in setUp and stops it in tearDown. The lifecycle test drives Ralnevan.onCreate
 * through onDestroy on a second activity. It checks that the front-activity listener and the
 * portal-opening path follow that activity. The last test checks that an observer still gets a
 * notification after initialize has run twice.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JpServerConfig;
import com.ralnevan.android.kr.KoreaServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;
import com.ralnevan.android.utils.StringResources;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Ralnevan.initialize from a started activity, and the lifecycle calls after it. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Server the SDK talks to during one test; a new one is started in setUp and stopped in
     * tearDown.
     */
    private PlatformServer server;

    private Activity root;

    @Before
    public void setUp() {
        server = StandIn.start();
        // create().start() puts the root in the started state before any test hands it to
        // initialize.
        root = Robolectric.buildActivity(Activity.class).create().start().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeMakesTheSystemReady() throws Exception {
        // JP with SANDBOX should select the Japanese server config and login controller asserted
        // below; "12345" is the app id read back from GameSettings.
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", root);

        assertTrue(Ralnevan.isSystemReady());
        assertEquals("12345", GameSettings.getInstance().getAppId());
        // assertSame checks identity: the state manager keeps the very activity passed to
        // initialize.
        assertSame(root, ActivityStateManager.getInstance().getActivity());
        ServerConfig config = ServerConfig.getInstance();
        assertTrue(config instanceof JpServerConfig);
        // The debug settings file points the SDK at the stand-in server outside PRODUCTION.
        assertEquals(server.getBaseUrl(), config.getSpWebSSLUrl());
        assertEquals("key", UserSession.getInstance().getCredentials().getConsumerKey());
        assertTrue(LoginControllerBase.getInstance() instanceof JPLoginController);
    }

    @Test
    public void koreaGetsItsServerConfigAndTexts() throws Exception {
        Ralnevan.initialize(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", root);

        assertTrue(Ralnevan.isSystemReady());
        assertTrue(ServerConfig.getInstance() instanceof KoreaServerConfig);
        assertTrue(GameSettings.isKoreaRegion());
        // With KR the string lookup turns the Japanese cancel label into its Korean text, so texts
        // follow the region given to initialize.
        assertEquals("취소", StringResources.get("キャンセル"));
    }

    @Test
    public void lifecycleReachesTheStateManagerAndTheController() throws Exception {
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", root);
        // One-element array so the anonymous listener can record the activity through a captured
        // final reference.
        final Activity[] front = new Activity[1];
        ActivityStateManager.getInstance().addListener(new ActivityStateManager.ActivityListenerAdapter() {
            @Override
            public void onFrontActivityChanged(Activity activity) {
                front[0] = activity;
            }
        });

        // Only created through Robolectric; its later lifecycle reaches the SDK solely through the
        // Ralnevan calls below.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        Activity game = second.get();
        Ralnevan.onCreate(game);
        Ralnevan.onStart(game);
        Ralnevan.onResume(game);
        // After onResume the game activity, not root, is the one reported as in front.
        assertSame(game, front[0]);
        assertTrue(ActivityStateManager.getInstance().isAnyoneOnScreen());

        // The controller opens the portal from the activity in front.
        GameSettings.getInstance().showDialog(null);
        // The portal intent is read from the game activity's shadow, which shows the controller
        // started it from the activity in front.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(RalnevanDashboardActivity.class.getName(), started.getComponent().getClassName());

        Ralnevan.onPause(game);
        // Pausing the game activity is what this flag reports.
        assertTrue(Ralnevan.isRootActivityPaused());
        Ralnevan.onStop(game);
        Ralnevan.onDestroy(game);
        // Once the game's activity is destroyed, the controller has none to open the portal from.
        try {
            GameSettings.getInstance().showDialog(null);
            fail("the portal opened without an activity");
        } catch (SDKException expected) {
        }
    }

    @Test
    public void anObserverAddedAfterASecondInitializeIsNotified() throws Exception {
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", root);
        StandIn.idle();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", root);
        final List<Integer> received = new ArrayList<Integer>();
        // The observer records only the notification id and ignores its info.
        NotificationCenter.addObserver((id, info) -> received.add(id));
        NotificationCenter.postNotification(7);
        // Delivery is queued, so idle runs it; the expected [7] means the observer got the id
        // exactly once, not lost or doubled by the second initialize.
        StandIn.idle();

        assertEquals(List.of(7), received);
    }
}
