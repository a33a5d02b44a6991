/*
 * Tests the KR Textdata client against a local PlatformServer by creating, reading, updating and
 * deleting entries in the "scores" collection and checking what the callbacks report. Every
 * callback only appends to the shared results list. await then runs the main looper until a result
 * arrives and removes it, so each asynchronous call must be followed by one await before the next
 * call. setUp gives each test a fresh server, a KR sandbox game and a session for user-5, and
 * created entries carry that user as ownerId.
 */
package com.ralnevan.android.social.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.stub.PlatformServer;
import com.ralnevan.android.stub.StandIn;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text data entries through social.kr.Textdata and the JSON-RPC text-data methods. */
@RunWith(RobolectricTestRunner.class)
public class TextdataTest {

    private PlatformServer server;

    /** What a callback received: the entries, or "error <code>", or "ok". */
    private final ArrayList<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() {
        // StandIn.start clears the session singletons and writes the settings that point the SDK
        // at this server, so it must run before startGame calls Ralnevan.initialize.
        server = StandIn.start();
        StandIn.startGame(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX, "12345");
        // The token and its secret come back in that order, the same order setAuthToken takes
        // them.
        String[] token = server.issueToken("user-5");
        UserSession.getInstance().setUserId("user-5");
        UserSession.getInstance().setAuthToken(token[0], token[1]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anEntryCreatedIsReadBackUpdatedAndDeleted() throws Exception {
        Textdata.createEntry("scores", Textdata.TextdataEntry.createFromJson(new JSONObject().put("data", "level 3")),
                new Textdata.OnCreateEntryComplete() {
                    public void onSuccess(Textdata.TextdataEntry entry) {
                        results.add(entry);
                    }

                    public void onError(Error error) {
                        results.add("error " + error.getCode());
                    }
                });
        // If creation failed, the result is the "error <code>" string and this cast fails, which
        // ends the test.
        Textdata.TextdataEntry created = (Textdata.TextdataEntry) await();
        // The server assigns the id, and every later step addresses the entry by it.
        String id = created.toJsonObject().getString("id");
        assertEquals("user-5", created.toJsonObject().getString("ownerId"));

        assertEquals("level 3", readBack(id).toJsonObject().getString("data"));

        Textdata.updateEntry("scores", id, Textdata.TextdataEntry.createFromJson(new JSONObject().put("data", "level 4")),
                new Recorder());
        assertEquals("ok", await());
        assertEquals("level 4", readBack(id).toJsonObject().getString("data"));

        Textdata.deleteEntry("scores", id, new Recorder());
        assertEquals("ok", await());
        // null instead of an id list; once the single entry made here is deleted, the test expects
        // an empty list.
        Textdata.getEntries("scores", null, new EntriesRecorder());
        assertEquals(0, ((ArrayList<?>) await()).size());
    }

    @Test
    public void anUnknownEntryReportsTheServersError() throws Exception {
        // entry-404 was never created, so the update must come back through onError with code 404.
        Textdata.updateEntry("scores", "entry-404", Textdata.TextdataEntry.createFromJson(new JSONObject().put("data", "x")),
                new Recorder());
        assertEquals("error 404", await());
    }

    private Textdata.TextdataEntry readBack(String id) {
        // Asks for just this id and requires exactly one non-null entry back.
        Textdata.getEntries("scores", new ArrayList<String>(Arrays.asList(id)), new EntriesRecorder());
        ArrayList<?> entries = (ArrayList<?>) await();
        assertEquals(1, entries.size());
        assertNotNull(entries.get(0));
        return (Textdata.TextdataEntry) entries.get(0);
    }

    /** Runs the main looper until a callback has reported. */
    private Object await() {
        // pump gives up after 200 rounds of 100 ms looper time, so a missing callback fails here
        // with "no callback" instead of hanging. Removing index 0 keeps the results first in,
        // first out.
        assertTrue("no callback", StandIn.pump(() -> !results.isEmpty()));
        return results.remove(0);
    }

    /**
     * Serves both update and delete, whose success carries no data, so it records "ok".
     */
    private final class Recorder implements Textdata.OnUpdateEntryComplete {
        public void onSuccess() {
            results.add("ok");
        }

        public void onError(Error error) {
            results.add("error " + error.getCode());
        }
    }

    /**
     * Records the list itself; callers cast it back to ArrayList.
     */
    private final class EntriesRecorder implements Textdata.OnGetEntriesComplete {
        public void onSuccess(ArrayList<Textdata.TextdataEntry> entries) {
            results.add(entries);
        }

        public void onError(Error error) {
            results.add("error " + error.getCode());
        }
    }
}
