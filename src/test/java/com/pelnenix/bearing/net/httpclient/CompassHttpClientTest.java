/*
 * Runs CompassHttpClient against a JDK HttpServer on a free local port and checks both ways of
 * calling it. In the first, blocking waitForResponse calls return JsonHttpResult or
 * ErrorHttpResult. In the second, asynchronous calls report through HttpClientResultCallback.
 * Blocking calls run on a single background thread while the test thread keeps idling the
 * Robolectric main looper, which is how queued results get delivered. Each test starts a fresh
 * server and reinitializes the client, and each stops the server and the executor afterwards.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenix.bearing.client.global.service.HubError;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's HTTP path: requests through CompassHttpClient to a server on this machine, with the
 * answer handed back as a result, or mapped to a HubError.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassHttpClientTest {

    private HttpServer server;
    private String base;
    /**
     * One worker thread is enough, since each test waits for every blocking call before making the
     * next.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back into base below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ok", exchange -> reply(exchange, 200, "{\"name\":\"Bearing\"}"));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such thing"));
        server.createContext("/denied", exchange -> reply(exchange, 401, "{}"));
        // The request body is inserted raw as the JSON value of "body", so only a JSON body yields
        // a parsable reply.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":" + body + "}");
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Puts the client singleton back in its starting state before each test.
        CompassHttpClient.reinitialize();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts any blocking call still running, so a hung request does not
        // outlive its test.
        background.shutdownNow();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The exact byte length is sent, so the body goes out with a fixed Content-Length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Waits for a blocking call made off the main thread, letting the main looper deliver. */
    private <T> T offMainThread(Callable<T> call) throws Exception {
        Future<T> future = background.submit(call);
        // Polls for up to 20 s, idling the main looper every 10 ms; the final get with a 1 s limit
        // turns a call that never finished into a TimeoutException instead of a hang.
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void successfulRequestGivesItsJson() throws Exception {
        HttpResult result = offMainThread(() -> CompassHttpClient.getInstance().get(base + "/ok", null, null).waitForResponse());

        assertTrue(result instanceof JsonHttpResult);
        assertEquals(200, result.statusCode);
        assertEquals("Bearing", ((JsonHttpResult) result).json.getString("name"));
    }

    @Test
    public void postSendsItsBodyAndGetSendsParameters() throws Exception {
        JSONObject body = new JSONObject().put("activity_oid", "a1");
        // The cast picks the post overload whose third argument is a JSONObject.
        HttpResult posted = offMainThread(() -> CompassHttpClient.getInstance().post(base + "/echo", body, (JSONObject) null).waitForResponse());
        assertEquals("POST", ((JsonHttpResult) posted).json.getString("method"));
        assertEquals("a1", ((JsonHttpResult) posted).json.getJSONObject("body").getString("activity_oid"));

        AtomicReference<String> query = new AtomicReference<>();
        // A context can be added to a running server; the handler keeps the raw query string for
        // the assertion below.
        server.createContext("/query", exchange -> {
            query.set(exchange.getRequestURI().getRawQuery());
            reply(exchange, 200, "{}");
        });
        // An array value becomes one key=value pair per element, in array order: id=1&id=2.
        JSONObject params = new JSONObject().put("id", new org.json.JSONArray().put("1").put("2"));
        offMainThread(() -> CompassHttpClient.getInstance().get(base + "/query", params, null).waitForResponse());
        assertEquals("id=1&id=2", query.get());
    }

    @Test
    public void httpErrorsAreMappedToHubErrors() throws Exception {
        // A 404 maps to ERROR_PROCESSING_ITEM, with the response body text as the error message.
        HttpResult missing = offMainThread(() -> CompassHttpClient.getInstance().get(base + "/missing", null, null).waitForResponse());
        assertTrue(missing instanceof ErrorHttpResult);
        assertEquals(404, missing.statusCode);
        HubError error = ((ErrorHttpResult) missing).error;
        assertEquals(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, error.getStatusCode());
        assertEquals("no such thing", error.getHubErrorMessage());

        HttpResult denied = offMainThread(() -> CompassHttpClient.getInstance().get(base + "/denied", null, null).waitForResponse());
        // A 401 maps to UNAUTHORIZED_REQUEST.
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, ((ErrorHttpResult) denied).error.getStatusCode());
    }

    @Test
    public void noConnectionIsReportedAsOffline() throws Exception {
        int closedPort;
        // A free port is bound and released at once, so nothing listens there and the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://localhost:" + closedPort + "/ok";
        HttpResult result = offMainThread(() -> CompassHttpClient.getInstance().get(url, null, null).waitForResponse());

        assertTrue(result instanceof ErrorHttpResult);
        // A connection failure is reported with status 500 and DEVICE_OFFLINE, although the server
        // never answered.
        assertEquals(500, result.statusCode);
        assertEquals(HubError.HubErrorCode.DEVICE_OFFLINE, ((ErrorHttpResult) result).error.getStatusCode());
    }

    @Test
    public void asynchronousCallbackGetsTheBodyOrTheError() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<HubError> failure = new AtomicReference<>();
        HttpClientResultCallback<String> callback = new HttpClientResultCallback<String>() {
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, String result) {
                body.set(statusCode + " " + result);
            }

            @Override
            public void didFinishWithError(HubError error) {
                failure.set(error);
            }
        };
        // Both requests share one callback: the success fills body, the 401 fills failure, and the
        // loop waits until both are set or 20 s pass.
        CompassHttpClient.getInstance().get(base + "/ok", callback);
        CompassHttpClient.getInstance().get(base + "/denied", callback);
        long end = System.currentTimeMillis() + 20000;
        while ((body.get() == null || failure.get() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // A String callback gets the raw response text, here unparsed JSON.
        assertEquals("200 {\"name\":\"Bearing\"}", body.get());
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, failure.get().getStatusCode());
    }

    @Test
    public void aFileRequestsHeadersGoWithThatFileOnly() throws Exception {
        AtomicReference<String> fileAccept = new AtomicReference<>();
        AtomicReference<String> laterAccept = new AtomicReference<>();
        AtomicReference<String> fileRelease = new AtomicReference<>();
        server.createContext("/guide.pdf", exchange -> {
            fileAccept.set(exchange.getRequestHeaders().getFirst("Accept"));
            fileRelease.set(exchange.getRequestHeaders().getFirst("PelneNix-Release"));
            reply(exchange, 200, "%PDF-1.4");
        });
        server.createContext("/later", exchange -> {
            laterAccept.set(exchange.getRequestHeaders().getFirst("Accept"));
            reply(exchange, 200, "{}");
        });
        AtomicReference<String> done = new AtomicReference<>();
        // Extra headers are passed per call as a map; the handler records what actually arrived.
        CompassHttpClient.getInstance().getFileAsync(base + "/guide.pdf", Map.of("Accept", "application/pdf"), new HttpClientResultCallback<byte[]>() {
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, byte[] result) {
                done.set("file " + statusCode);
            }

            @Override
            public void didFinishWithError(HubError error) {
                done.set("file " + error.getStatusCode());
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("file 200", done.get());

        CompassHttpClient.getInstance().get(base + "/later", new HttpClientResultCallback<String>() {
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, String result) {
                done.set("later " + statusCode);
            }

            @Override
            public void didFinishWithError(HubError error) {
                done.set("later " + error.getStatusCode());
            }
        });
        end = System.currentTimeMillis() + 20000;
        // done still holds "file 200" from above, so the wait is for the "later" callback to
        // overwrite it.
        while (!done.get().startsWith("later") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("application/pdf", fileAccept.get());
        // The release header is sent even though the caller supplied its own headers.
        assertEquals(HttpHeaders.PELNENIX_RELEASE_VALUE, fileRelease.get());
        assertEquals("later 200", done.get());
        // The next plain request gets the default Accept header again, so the file's header did
        // not persist in the client.
        assertEquals("application/json", laterAccept.get());
    }
}
