package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request. Requests made by {@link CompassHttpClient} carry a JSON body and a context and
 * are sent by their factory's subclass; a plain request (method, URL, raw body and a result
 * callback, set one by one) is sent by {@link NetworkUtility}.
 */
public class HttpRequest extends HttpDispatch implements HttpRequestDetails {

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_DELETE = "DELETE";

    /** Whether the user's access token goes with the request. */
    /** The methods in the order of Volley's numbers: GET 0, POST 1, PUT 2, DELETE 3. */
    private static final String[] METHODS = {HTTP_METHOD_GET, HTTP_METHOD_POST, HTTP_METHOD_PUT, HTTP_METHOD_DELETE};

    public enum AuthorizationHeaderStrategy {
        NONE,
        ACCESS_TOKEN
    }

    private String url;
    private final Map<String, String> headers;
    private JSONObject body;
    private JSONObject requestParams;

    /**
     * Defaults to GET unless set otherwise.
     */
    private String method = HTTP_METHOD_GET;
    private byte[] rawBody;
    private String title;
    /**
     * By default the user's access token goes with the request.
     */
    private AuthorizationHeaderStrategy authorizationHeaderStrategy = AuthorizationHeaderStrategy.ACCESS_TOKEN;
    private HttpClientResultCallback resultCallback;
    private String retryEventOid;

    public HttpRequest() {
        this.headers = new HashMap<>();
    }

    protected HttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject requestParams) {
        // httpMethod must be 0 to 3, or the array lookup throws.
        this.method = METHODS[httpMethod];
        this.url = url;
        // A null headers map becomes an empty one, so headers() never returns null.
        this.headers = headers != null ? headers : new HashMap<String, String>();
        this.body = body;
        this.requestParams = requestParams;
    }

    /** The method as Volley numbers it (com.android.volley.Request.Method). */
    @Override
    public int httpMethod() {
        // -1 when setMethod stored a method that isn't one of the four, such as "PATCH".
        return java.util.Arrays.asList(METHODS).indexOf(method);
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public JSONObject body() {
        return body;
    }

    @Override
    public JSONObject context() {
        return requestParams;
    }

    public Map<String, String> headers() {
        return headers;
    }

    /**
     * Makes a failed request that its handler would retry be kept for the event's retry task
     * ({@link HttpRetryTask}), which sends it again later.
     */
    public HttpRequest retryable(String eventOid) {
        this.retryEventOid = eventOid;
        return this;
    }

    /**
     * Sends the request and blocks until its result is there.
     */
    public HttpResult waitForResponse() {
        return NetworkUtility.getInstance().execute(this);
    }

    /**
     * Sends the request in the background and hands the result to a new instance of the handler.
     */
    @Override
    public void dispatch(final Class<? extends Callback> resultsHandler) {
        // With no handler given, the Callback base class receives the result.
        final Class<? extends Callback> handler = resultsHandler != null ? resultsHandler : Callback.class;
        // The handler runs on this pool thread, not on the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = waitForResponse();
                if (result instanceof JsonHttpResult) {
                    handleSuccess(handler, (JsonHttpResult) result);
                } else {
                    handleError(handler, (ErrorHttpResult) result);
                }
            }
        });
    }

    protected void handleSuccess(Class<? extends Callback> resultsHandler, JsonHttpResult result) {
        // The handler is found by class name; with none found, the result is dropped.
        Callback callback = getCallbackFromName(resultsHandler.getName());
        if (callback != null) {
            callback.onComplete(this, result, false);
        }
    }

    /**
     * Hands the error to the handler; a retryable request whose error the handler would retry is
     * also kept for its event's retry task.
     */
    protected void handleError(Class<? extends Callback> resultsHandler, ErrorHttpResult error) {
        Callback callback = getCallbackFromName(resultsHandler.getName());
        if (callback == null) {
            return;
        }
        // Kept only when the request is retryable and the handler agrees, and kept before onError
        // runs.
        if (retryEventOid != null && callback.shouldRetry(this, error)) {
            CachedHttpRetry.cacheRequest(ApplicationDelegate.getContext(), retryEventOid, this, resultsHandler);
        }
        callback.onError(this, error, false);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public byte[] getBody() {
        return rawBody;
    }

    public void setBody(byte[] body) {
        this.rawBody = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AuthorizationHeaderStrategy getAuthorizationHeaderStrategy() {
        return authorizationHeaderStrategy;
    }

    public void setAuthorizationHeaderStrategy(AuthorizationHeaderStrategy strategy) {
        this.authorizationHeaderStrategy = strategy;
    }

    public HttpClientResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(HttpClientResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
}
