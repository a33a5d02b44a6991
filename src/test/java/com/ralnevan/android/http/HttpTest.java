/*
 * Sends JSON-RPC calls through RemoteApi's client, and a debug login, to a PlatformServer that
 * records each request and checks its signature. setUp registers a consumer key and secret, starts
 * the game and stores an auth token for user-7 in UserSession, so calls are signed as that user.
 * Each call test passes a Recorder, pumps until onFinish has run, and then checks the response or
 * error and the thread it arrived on.
 */
package com.ralnevan.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RemoteApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSON-RPC over RemoteApi's client to the stand-in platform server, from Ralnevan.initialize. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /**
     * Started in setUp; the connection-failure test stops it before calling, and tearDown stops it
     * once more.
     */
    private PlatformServer server;

    /** Records what JsonRpcHttpClient delivers, and on which thread. */
    private static final class Recorder extends ApiResponseHandler {
        JSONObject response;
        Error error;
        /**
         * Set by whichever of onResponse or onError ran last; tests compare it with the main
         * looper's thread.
         */
        Thread thread;
        /**
         * await waits on this flag alone, so response and error are read once onFinish has run.
         */
        boolean finished;

        @Override
        public void onResponse(JSONObject response) {
            this.response = response;
            this.thread = Thread.currentThread();
        }

        @Override
        public void onError(Error error, JSONObject response) {
            this.error = error;
            this.thread = Thread.currentThread();
        }

        @Override
        public void onFinish() {
            finished = true;
        }

        Recorder await() {
            // pump keeps running looper work until finished is true; if it gives up, the test
            // fails with "no answer".
            assertTrue("no answer", StandIn.pump(() -> finished));
            return this;
        }
    }

    @Before
    public void setUp() {
        server = StandIn.start();
        server.addConsumer("key", "secret");
        StandIn.startGame(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "12000001");
        // issueToken returns a pair, the token at index 0 and its secret at index 1, in the order
        // setAuthToken takes them.
        String[] token = server.issueToken("user-7");
        UserSession.getInstance().setAuthToken(token[0], token[1]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callMethodSendsASignedRequestAndDeliversTheResultOnTheCallingLooper() throws Exception {
        server.setBalance("user-7", 150);

        Recorder handler = new Recorder();
        // The result arrives later through the handler, which is why await is called before any
        // field is read.
        RemoteApi.getClient(false).callMethod("bankbalance.get", new JSONObject().put("userId", "@me"), handler);

        handler.await();
        // String.valueOf(handler.error) is the failure message, so an unexpected error is printed.
        assertNull(String.valueOf(handler.error), handler.error);
        assertEquals(150, handler.response.getInt("balance"));
        assertEquals("enabled", handler.response.getString("state"));
        // The answer must be delivered on the main looper's thread, the thread the test called
        // from.
        assertSame(Looper.getMainLooper().getThread(), handler.thread);
        PlatformServer.Received sent = server.lastRequest("/api/jsonrpc");
        // The Authorization header must use the OAuth scheme and carry oauth_body_hash; verified
        // is the server's own check of signature and hash.
        assertTrue(sent.authorization, sent.authorization.startsWith("OAuth "));
        assertTrue(sent.authorization, sent.authorization.contains("oauth_body_hash="));
        assertTrue("the server checks the HMAC-SHA1 signature and body hash", sent.verified);
        // The request body is JSON whose method field names the RPC that was called.
        assertEquals("bankbalance.get", new JSONObject(sent.body).getString("method"));
    }

    @Test
    public void anErrorAnswerReachesOnErrorWithTheMappedCode() throws Exception {
        Recorder handler = new Recorder();
        RemoteApi.getClient(false).callMethod("bank.nosuch", new JSONObject(), handler);

        handler.await();
        // Only onError ran, so response is still null.
        assertNull(handler.response);
        // -32601 (method not found) maps to 400
        assertEquals(400, handler.error.getCode());
        assertSame(Looper.getMainLooper().getThread(), handler.thread);
    }

    @Test
    public void aConnectionFailureReachesOnErrorAsNetworkUnavailable() throws Exception {
        // With the server stopped, the connection fails; the failure still reaches onError, with
        // NETWORK_UNAVAILABLE as its code.
        server.stop();
        Recorder handler = new Recorder();
        RemoteApi.getClient(false).callMethod("bankstatus.get", new JSONObject().put("appId", "@app"), handler);

        handler.await();
        assertNotNull(handler.error);
        assertEquals(ErrorCode.NETWORK_UNAVAILABLE, handler.error.getCode());
    }

    @Test
    public void aDebugPasswordWithASpaceAsteriskAndTildeIsSignedAsTheServerChecksIt() throws Exception {
        // Space, asterisk and tilde are characters that percent-encoders differ on, so the
        // signature matches only if the client encodes them as the server does.
        server.addDebugAccount("tester", "open sesame*~", "user-9");
        LoginControllerBase.getInstance().debugLogin("tester", "open sesame*~");

        // The debug login completes asynchronously; pump waits until UserSession holds user-9.
        assertTrue("not logged in", StandIn.pump(() -> "user-9".equals(UserSession.getInstance().getUserId())));
        assertTrue("the server checks the HMAC-SHA1 signature", server.lastRequest("/_sdk_debug_auth").verified);
    }
}
