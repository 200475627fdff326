/*
 * Checks the HTTP retry queue end to end against a local HttpServer whose reply status each test
 * sets. A request is made retryable for EVENT and dispatched with Recorder as its handler. A
 * failure that qualifies for retry is then stored in the event database through
 * HttpRetryContentProvider and read back with CachedHttpRetry.entries. HttpRetryTask replays
 * stored entries on its own thread, and waitFor idles the main looper so callbacks reach Recorder.
 * setUp must build the event database and set the oid before registering the provider, and
 * tearDown closes it again.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.dao.DbUtils;
import net.sqlcipher.database.SQLiteDatabase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The retry queue: a retryable request whose failure its handler would retry is kept in the
 * event's http_retry table (through HttpRetryContentProvider) and HttpRetryTask sends it again.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRetryQueueTest {

    private static final String EVENT = "retryEvent";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The status the server answers with; tests change it between requests to make a request fail
     * and then succeed.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    /**
     * Synchronized because server threads append to it while the test thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String url;

    /** Records what the request's handler is told; rebuilt by class name, so its record is static. */
    public static class Recorder extends HttpDispatch.Callback {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean fromRetry) {
            // context() is the third argument given to post, returned with the result, including
            // after a replay.
            calls.add("complete retry=" + fromRetry + " context=" + request.context());
        }

        @Override
        public void onError(HttpRequestDetails request, ErrorHttpResult error, boolean fromRetry) {
            calls.add("error " + error.error.getStatusCode() + " retry=" + fromRetry);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/shares", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/shares";
        CompassHttpClient.reinitialize();
        Recorder.calls.clear();

        // The event database as the server makes it, holding the http_retry table.
        new File(DatabaseHelper.getEventDBDirForOid(EVENT)).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getEventDBFullPathForOid(EVENT), "", null);
        DbUtils.executeSqlScript(context, new SQLCipherDatabase(db), "migrations/2017010100_event_schema.sql", true);
        db.close();
        StorageManager.setEventDatabaseOid(EVENT);
        // The provider is registered under the authority of EVENT's retry Uri, so stored entries
        // reach this event's http_retry table.
        Robolectric.setupContentProvider(HttpRetryContentProvider.class, HttpRetryContentProvider.getUri(EVENT).build().getAuthority());
    }

    @After
    public void tearDown() {
        server.stop(0);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        StorageManager.setEventDatabaseOid(null);
    }

    private void share(String name, boolean retryable) throws Exception {
        // The second JSONObject is the body sent to the server; the third is the context handed
        // back to Recorder.
        HttpRequest request = CompassHttpClient.getInstance().post(url, new JSONObject().put("name", name), new JSONObject().put("share", name));
        if (retryable) {
            request.retryable(EVENT);
        }
        // The count is taken before dispatch, so the wait ends when exactly this request's
        // callback has arrived.
        int before = Recorder.calls.size();
        request.dispatch(Recorder.class);
        waitFor(() -> Recorder.calls.size() > before);
    }

    /** Runs one pass of the retry task off the main thread (it blocks on each request), then delivers its callbacks. */
    private void runRetryPass() throws Exception {
        // A plain thread, because the task blocks on each request; the test thread keeps the
        // looper turning meanwhile.
        Thread pass = new Thread(new HttpRetryTask(EVENT));
        pass.start();
        waitFor(() -> !pass.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with "timed out" if the condition still does not hold after 20 s.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void failedRequestIsKeptAndReplayedOnceTheServerAnswers() throws Exception {
        // A 504 is reported as GATEWAY_TIMEOUT and the entry is stored with its URL and the
        // handler's class name.
        status.set(504);
        share("s1", true);
        assertEquals("error GATEWAY_TIMEOUT retry=false", Recorder.calls.get(0));
        List<CachedHttpRetry> kept = CachedHttpRetry.entries(context, EVENT);
        assertEquals(1, kept.size());
        assertEquals(url, kept.get(0).url());
        assertEquals(Recorder.class.getName(), kept.get(0).callbackClassName());

        status.set(200);
        runRetryPass();

        // The server saw the same body twice: the original attempt and the replay, after which the
        // entry is removed.
        assertEquals(List.of("POST {\"name\":\"s1\"}", "POST {\"name\":\"s1\"}"), received);
        assertEquals("complete retry=true context={\"share\":\"s1\"}", Recorder.calls.get(1));
        assertTrue(CachedHttpRetry.entries(context, EVENT).isEmpty());
    }

    @Test
    public void onlyARetryableRequestWithAnErrorWorthRetryingIsKept() throws Exception {
        // A 404 on a retryable request is not stored, and neither is a 401 on a request that was
        // not made retryable; the next test stores a retryable 401.
        status.set(404);
        share("missing", true);
        status.set(401);
        share("plain", false);

        assertEquals(List.of("error ERROR_PROCESSING_ITEM retry=false", "error UNAUTHORIZED_REQUEST retry=false"), Recorder.calls);
        assertTrue(CachedHttpRetry.entries(context, EVENT).isEmpty());
    }

    @Test
    public void replayWaitsWhileOfflineAndStopsAtTheFirstRequestThatFailsAgain() throws Exception {
        status.set(401);
        share("s1", true);
        share("s2", true);
        received.clear();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after simulating no connection.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        runRetryPass();
        // With no active network the pass sends nothing and leaves both entries.
        assertTrue(received.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        runRetryPass();
        // The first replay is refused again: it stays, and the second waits for the next pass.
        assertEquals(List.of("POST {\"name\":\"s1\"}"), received);
        // The server still answers 401, so both entries stay; the refused replay added no handler
        // call beyond the two original errors.
        assertEquals(2, CachedHttpRetry.entries(context, EVENT).size());
        assertEquals(2, Recorder.calls.size());
    }
}
