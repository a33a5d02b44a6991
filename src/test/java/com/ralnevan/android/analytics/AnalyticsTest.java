/*
 * Tests the analytics path: the heartbeat driven by Ralnevan.initialize and the foreground
 * lifecycle, and BatchSender posting "\r\n"-separated event batches through RequestSender. It also
 * checks that RequestStore keeps batches that were refused or could not be sent, so a later send
 * retries them first. Heartbeat tests move the main looper's clock 30 s per beat() and poll the
 * /analytics bodies recorded by the server. The BatchSender tests use a local HttpServer whose
 * answers they choose, or a URL that cannot be used. setUp clears the HeartbeatController
 * singleton by reflection so each test creates its own.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.AsyncResponseHandler;
import com.ralnevan.android.http.store.RequestStore;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The heartbeat, batched and retried, and the KR purchase-stage log. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The heartbeat is a process-wide singleton whose beats live on the main looper, which
        // Robolectric empties between tests: each test starts from a process without one.
        Field instance = HeartbeatController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void heartbeatsArriveInBatchesAndARefusedBatchIsSentAgain() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity game = controller.get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", game);
        Ralnevan.onCreate(game);
        // The activity is moved to the foreground before the SDK's onStart and onResume run.
        controller.start().resume();
        Ralnevan.onStart(game);
        Ralnevan.onResume(game);

        // The first beat goes out at once, the next one 30 s later: one batch each.
        List<String> first = awaitBatches(1);
        // Events in a batch are "\r\n"-separated JSON; the first line is parsed.
        JSONObject event = new JSONObject(first.get(0).split("\r\n")[0]);
        assertEquals("SHB", event.getString("evid"));
        assertEquals("12345", event.getString("asku"));
        assertEquals("ANDROID", event.getString("pltfmsku"));
        beat();
        // A batch ends with "\r\n", after its last event too.
        assertTrue(awaitBatches(2).get(1).endsWith("\r\n"));

        // The server refuses the third batch, so its events are not collected and it must end up
        // in the RequestStore.
        server.refuseNextBatch();
        beat();
        String refused = awaitBatches(3).get(2);
        assertFalse(collected(refused));
        awaitStored(new RequestStore(RuntimeEnvironment.getApplication()));

        // The next beat first sends the stored batch again, and this time it is taken.
        beat();
        await("the refused batch was not sent again", () -> collected(refused));
        // Appearing at an index above 2 proves the refused batch was posted again.
        assertTrue(batches().lastIndexOf(refused) > 2);
    }

    @Test
    public void heartbeatStopsWhenTheAppLeavesTheForeground() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity game = controller.get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "12345", game);
        controller.start().resume();
        Ralnevan.onResume(game);
        awaitBatches(1);

        controller.pause().stop();
        Ralnevan.onPause(game);
        Ralnevan.onStop(game);
        // Two beats of clock time plus 2.5 s of real time still leave only the first batch.
        beat();
        beat();
        Thread.sleep(2500);
        assertEquals(1, batches().size());
    }

    @Test
    public void aBatchAnsweredWithoutSuccessIsKeptAndSentAgain() throws Exception {
        // A collector that answers 200 without "success": true to the first batch.
        final List<String> bodies = new ArrayList<String>();
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] answer;
            // The handler runs on the HttpServer's threads, so bodies is guarded by its own lock
            // here and in awaitSize.
            synchronized (bodies) {
                bodies.add(body);
                // The first batch gets "success": false and every later one "success": true.
                answer = (bodies.size() == 1 ? "{\"success\":false}" : "{\"success\":true}").getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        collector.start();
        try {
            RequestStore store = new RequestStore(RuntimeEnvironment.getApplication());
            BatchSender sender = new BatchSender(
                    new RequestSender("http://127.0.0.1:" + collector.getAddress().getPort() + "/"), store);
            sender.addEvent("{\"evid\":\"A\"}", new AsyncResponseHandler());
            awaitSize(bodies, 1);
            // Waits until the collector has seen A and the store holds it, so the next send finds
            // a stored batch.
            awaitStored(store);

            sender.addEvent("{\"evid\":\"B\"}", new AsyncResponseHandler());
            awaitSize(bodies, 2);
            // The second body is exactly A's stored batch, sent again before or with B.
            assertEquals("{\"evid\":\"A\"}\r\n", bodies.get(1));
        } finally {
            collector.stop(0);
        }
    }

    @Test
    public void aBatchAnsweredWithoutJsonFailsOnce() throws Exception {
        // A collector that answers 200 with a body that is not JSON.
        HttpServer collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/", exchange -> {
            // Content length 2 matches the two bytes of "OK".
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("OK".getBytes("UTF-8"));
            }
        });
        collector.start();
        try {
            final List<String> failures = new ArrayList<String>();
            final boolean[] finished = new boolean[1];
            BatchSender sender = new BatchSender(new RequestSender("http://127.0.0.1:" + collector.getAddress().getPort() + "/"),
                    new RequestStore(RuntimeEnvironment.getApplication()));
            sender.sendRequests("{\"evid\":\"A\"}\r\n", false, new AsyncResponseHandler() {
                @Override
                public void onFailureMessage(Throwable error, String content) {
                    failures.add(content);
                }

                @Override
                public void onFinish() {
                    finished[0] = true;
                }
            });
            await("no answer", () -> finished[0]);
            // The failure handler ran once, given the raw non-JSON body "OK".
            assertEquals(List.of("OK"), failures);
        } finally {
            collector.stop(0);
        }
    }

    @Test
    public void aRetryThatCannotBeSentReleasesTheStoreLock() throws Exception {
        RequestStore store = new RequestStore(RuntimeEnvironment.getApplication());
        store.store("analytics", "{\"evid\":\"A\"}\r\n");
        // "not a url" makes every send fail before any connection.
        BatchSender sender = new BatchSender(new RequestSender("not a url"), store);

        sender.retryFailedRequests(null);

        // After the failed retry the store's read lock can be taken again and the batch is still
        // next.
        assertTrue(store.acquireReadLock());
        assertEquals("{\"evid\":\"A\"}\r\n", store.nextRequest().getBody());
    }

    @Test
    public void aFullBatchThatCannotBeSentIsKept() throws Exception {
        RequestStore store = new RequestStore(RuntimeEnvironment.getApplication());
        BatchSender sender = new BatchSender(new RequestSender("not a url"), store);

        // One event of over 32768 characters is added; the test expects an immediate send that
        // fails, clears sending and stores the batch.
        sender.addEvent("{\"evid\":\"" + "A".repeat(32768) + "\"}", new AsyncResponseHandler());

        assertFalse(sender.sending.get());
        assertNotNull(store.nextRequest());
    }

    @Test
    public void koreanPurchaseStagesArePostedToTheStageLog() throws Exception {
        StandIn.startGame(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX, "12345");
        // The bank's orphaned-receipt check logs stage 08 with an empty order id first.
        Service.showBankUi(null);

        // Logs stage 01 for order-9 with "sku=coins" as its data.
        com.ralnevan.android.utils.DeviceInfo.reportOrderStage("order-9", "01:ngCommandReceived", "sku=coins");

        // The check's own end (stage 09) may arrive before or after order-9.
        await("no stage log arrived", () -> orderLog("order-9") != null);
        // The orphaned-receipt check's stage 08 is the first log the server recorded.
        assertEquals("08:checkIABOrphanedReceipt", server.stageLogs().get(0).getString("stage"));
        JSONObject log = orderLog("order-9");
        assertEquals("order-9", log.getString("order_id"));
        assertEquals("01:ngCommandReceived", log.getString("stage"));
        assertEquals("sku=coins", log.getString("log_data"));
        assertEquals("12345", log.getString("app_id"));
        assertEquals(1, log.getInt("log_version"));
    }

    private JSONObject orderLog(String orderId) {
        for (JSONObject log : server.stageLogs()) {
            // optString gives "" for a log without order_id, so such logs simply don't match.
            if (orderId.equals(log.optString("order_id"))) {
                return log;
            }
        }
        return null;
    }

    /** The main looper's clock moves on to the next beat. */
    private static void beat() {
        // idleFor advances the main looper's clock by 30 s and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper, leaving its clock (the beats) alone, until the condition holds, at most ~10 s. */
    private static void await(String failure, BooleanSupplier until) {
        // 200 rounds of 50 ms give the ~10 s limit; idle runs only tasks already due.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            StandIn.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked once more so a condition still false after the last round fails with the given
        // message.
        assertTrue(failure, until.getAsBoolean());
    }

    private List<String> batches() {
        List<String> bodies = new ArrayList<String>();
        // Keeps only /analytics bodies, in the order the server received them.
        for (PlatformServer.Received r : server.requests()) {
            if (r.path.equals("/analytics")) {
                bodies.add(r.body);
            }
        }
        return bodies;
    }

    private List<String> awaitBatches(int count) {
        await("fewer than " + count + " batches arrived", () -> batches().size() >= count);
        return batches();
    }

    /** Whether the collector took every event of the batch. */
    private boolean collected(String batch) {
        List<String> taken = new ArrayList<String>();
        for (JSONObject e : server.analyticsEvents()) {
            taken.add(e.toString());
        }
        for (String line : batch.split("\r\n")) {
            try {
                // Both sides are compared as JSONObject.toString output, so the batch line and the
                // stored event share one form.
                if (!taken.contains(new JSONObject(line).toString())) {
                    return false;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    private static void awaitSize(List<String> list, int size) {
        await("the collector got fewer than " + size + " batches", () -> {
            // Reads the list under the same lock the collector's handler uses.
            synchronized (list) {
                return list.size() >= size;
            }
        });
    }

    private static void awaitStored(RequestStore store) {
        // A stored batch shows up as a non-null nextRequest.
        await("the batch was not stored", () -> store.nextRequest() != null);
    }
}
