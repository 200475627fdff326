/*
 * Sends HTTP requests over HttpURLConnection through one shared instance. sendRequest works
 * asynchronously on AsyncTask's thread pool and calls back on the main thread, while execute
 * blocks and returns a parsed result. Both paths run the private send, which sets headers, writes
 * the body and reads the answer. send turns non-2xx codes and I/O failures into a HubError inside
 * a Response holder instead of throwing. sendRequest passes the raw text to its callback, and
 * execute also parses that text as a JSON object.
 */
package com.pelnenix.bearing.net;

import android.os.Handler;
import android.os.Looper;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends plain {@link HttpRequest}s (method, URL, raw or JSON body) over HttpURLConnection.
 */
public class NetworkUtility {

    /**
     * The timeout applies to both connecting and reading. A stalled phase fails after 15000 ms
     * with NETWORK_REQUEST_TIMEOUT.
     */
    private static final int TIMEOUT_MS = 15000;

    private static NetworkUtility instance;

    /**
     * The handler is bound to the main looper, so callbacks posted from worker threads run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily creates the single instance. The method is synchronized, so two threads calling at
     * once cannot create two instances.
     */
    public static synchronized NetworkUtility getInstance() {
        if (instance == null) {
            instance = new NetworkUtility();
        }
        return instance;
    }

    /**
     * Sends the request in the background; its result callback gets the status, headers and body
     * text, or the error, on the main thread.
     */
    public void sendRequest(final HttpRequest request) {
        final HttpClientResultCallback callback = request.getResultCallback();
        if (callback != null) {
            // didStartRequest runs on the caller's thread, before any network work starts.
            callback.didStartRequest();
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = send(request);
                // Without a callback the response is simply dropped.
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-2xx answer also arrives here as an error. Its body text and
                        // headers travel inside the HubError rather than through didFinishRequest.
                        if (response.error != null) {
                            callback.didFinishWithError(response.error);
                        } else {
                            callback.didFinishRequest(response.statusCode, response.headers, response.text);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the request and waits: a JSON result for a 2xx answer, else an error result.
     */
    public HttpResult execute(HttpRequest request) {
        Response response = send(request);
        if (response.error != null) {
            return new ErrorHttpResult(response.error, response.statusCode);
        }
        try {
            // An empty or missing body yields a JsonHttpResult with a null object, e.g. for a 204
            // answer.
            JSONObject json = response.text == null || response.text.isEmpty() ? null : new JSONObject(response.text);
            return new JsonHttpResult(json, response.statusCode);
        } catch (JSONException e) {
            // Text that is not a JSON object, such as an HTML page or a top-level array, becomes
            // ERROR_PROCESSING_ITEM with the parser's message. The real status code is kept.
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            error.setHubErrorMessage(e.getLocalizedMessage());
            error.setException(e);
            return new ErrorHttpResult(error, response.statusCode);
        }
    }

    /**
     * Holds whatever send learned. error is set exactly when the call failed or the status fell
     * outside 2xx, and headers is never null.
     */
    private static final class Response {
        int statusCode;
        HttpHeaders headers = new HttpHeaders();
        String text;
        HubError error;
    }

    private Response send(HttpRequest request) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getURL()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            connection.setRequestProperty("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
            // The stored access token is added only when the request asks for that strategy and a
            // token exists. Headers from request.headers() are set afterwards, so they replace it,
            // or any default header, under the same name.
            if (request.getAuthorizationHeaderStrategy() == HttpRequest.AuthorizationHeaderStrategy.ACCESS_TOKEN
                    && User.getInstance().getAccessToken() != null) {
                connection.setRequestProperty("Access-Token", User.getInstance().getAccessToken());
            }
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Raw bytes from getBody take precedence. Only when they are null is the JSON body
            // used, serialized as UTF-8 with a JSON content type.
            byte[] body = request.getBody();
            if (body == null && request.body() != null) {
                body = request.body().toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
            } else if (body != null && body.length > 2 && body[0] == '-' && body[1] == '-') {
                // A multipart body starts with its boundary line.
                String first = new String(body, 0, Math.min(body.length, 200), StandardCharsets.UTF_8);
                int end = first.indexOf("\r\n");
                // Example: a body starting "--abc123\r\nContent-Disposition" gives the boundary
                // "abc123". Only the first 200 bytes are scanned, and with no CRLF in them,
                // everything after the dashes is used.
                String boundary = first.substring(2, end > 0 ? end : first.length());
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            }
            // setDoOutput must come before getOutputStream. A request without a body is sent with
            // no output stream opened.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request and waits for the status. Headers and streams are
            // available only from here on.
            response.statusCode = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped.
                if (header.getKey() != null) {
                    response.headers.put(header.getKey(), header.getValue());
                }
            }
            boolean success = response.statusCode >= 200 && response.statusCode < 300;
            // For non-2xx statuses getInputStream would throw, so the error stream is read
            // instead, and it may be null.
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            response.text = in != null ? read(in) : null;
            if (!success) {
                HubError error = new HubError();
                // Example: 401 becomes UNAUTHORIZED_REQUEST, 404 ITEM_NOT_FOUND and 504
                // GATEWAY_TIMEOUT. Any other non-2xx status, such as 500 or a 3xx, becomes
                // ERROR_PROCESSING_ITEM.
                error.setStatusCode(response.statusCode == 401 ? HubError.HubErrorCode.UNAUTHORIZED_REQUEST
                        : response.statusCode == 404 ? HubError.HubErrorCode.ITEM_NOT_FOUND
                        : response.statusCode == 504 ? HubError.HubErrorCode.GATEWAY_TIMEOUT
                        : HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                error.setHubErrorMessage(response.text);
                error.setHeaders(response.headers);
                response.error = error;
            }
        } catch (IOException e) {
            // I/O failures, including a malformed URL (MalformedURLException is an IOException),
            // leave statusCode at 0.
            HubError error = new HubError();
            error.setStatusCode(e instanceof SocketTimeoutException ? HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT
                    : HubError.HubErrorCode.CONNECT_EXCEPTION);
            error.setHubErrorMessage(e.getLocalizedMessage());
            error.setException(e);
            response.error = error;
        } finally {
            // The connection is released on every path, success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Reads the stream to its end in 8192-byte chunks and decodes the collected bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
