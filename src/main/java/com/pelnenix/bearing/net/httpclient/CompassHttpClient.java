/*
 * Front door for HTTP in the app. The get/put/post/delete overloads that return HttpRequest pass
 * the method, URI, body and dispatcher JSON to a VolleyHttpRequestFactory. The deprecated
 * synchronous* and callback-style methods forward instead to a CompassSyncVolleyClient or a
 * CompassAsyncVolleyClient, both created together with the client. For GET and DELETE the JSON
 * body is first flattened into query parameters. Image uploads skip Volley and go out as an OkHttp
 * multipart POST, with the outcome reported through the same HttpClientResultCallback. Exceptions
 * thrown while starting an async call become HubError codes through parseError.
 */
package com.pelnenix.bearing.net.httpclient;

import android.support.annotation.NonNull;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CompassHttpClient is used to make HTTP calls in the background or foreground (synchronous).
 * It is also the sole point at which any kind of HTTP request is turned into an HttpRequest
 * object.
 */
public class CompassHttpClient {

    private static final String TAG = CompassHttpClient.class.getSimpleName();

    public static final String CONTENT_TYPE_KEY = "Content-Type";
    /** Followed by the image's file extension, e.g. "image/png". */
    public static final String MULTI_PART_FORM_DATA = "image/";
    /** The key of an upload form's multipart boundary. */
    public static final String MULTI_PART_BOUNDARY_KEY = "boundary";

    /**
     * Lazily created shared client returned by getInstance. reinitialize clears it, so the next
     * getInstance builds a fresh one with default headers only.
     */
    private static CompassHttpClient instance;

    /**
     * Holds the header map that every synchronous send copies onto its request. The headers
     * constructor writes into this map directly.
     */
    private final CompassSyncVolleyClient syncHttpClient;
    private final CompassAsyncVolleyClient compassAsyncVolleyClient;
    private final CompassHttpRequestFactory requestFactory;

    /**
     * @param headers Extra headers added to both the synchronous and asynchronous clients.
     */
    public CompassHttpClient(HttpHeaders headers) {
        // Runs the no-argument constructor first, so both Volley clients exist before the extra
        // headers are copied into them.
        this();
        if (headers != null) {
            // Only the first value of each header name is copied. A name already in the sync
            // client's defaults, such as User-Agent, replaces the default because Map.put
            // overwrites.
            for (String key : headers.keySet()) {
                compassAsyncVolleyClient.addHeader(key, headers.getFirst(key));
                syncHttpClient.headers.put(key, headers.getFirst(key));
            }
        }
    }

    protected CompassHttpClient() {
        this.syncHttpClient = new CompassSyncVolleyClient();
        this.compassAsyncVolleyClient = new CompassAsyncVolleyClient();
        this.requestFactory = new VolleyHttpRequestFactory();
    }

    /**
     * @return The shared {@link CompassHttpClient}.
     * It may have been created before if the method has been called previously
     * otherwise it will be created.
     */
    public static CompassHttpClient getInstance() {
        // Double-checked creation. The first check avoids taking the class lock once an instance
        // exists. The second check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (CompassHttpClient.class) {
                if (instance == null) {
                    // The shared instance always comes from the no-argument constructor, so
                    // headers given to the other constructor never reach it.
                    instance = new CompassHttpClient();
                }
            }
        }

        return instance;
    }

    public static void reinitialize() {
        instance = null;
    }

    public HttpRequest get(String endpoint, JSONObject requestBody, JSONObject contextDispatcher) {
        // GET carries its data in the URL, and requestBody is still handed to the factory
        // unchanged.
        String uri = convertDataToParams(endpoint, requestBody);
        return requestFactory.createRequest(com.android.volley.Request.Method.GET, uri, requestBody, contextDispatcher);
    }

    public HttpRequest put(String endpoint, JSONObject requestBody, JSONObject dispatcher) {
        // PUT and POST add no query parameters and pass the endpoint and requestBody to the
        // factory as given.
        return requestFactory.createRequest(com.android.volley.Request.Method.PUT, endpoint, requestBody, dispatcher);
    }

    public HttpRequest post(String endpoint, JSONObject requestBody, JSONObject dispatcher) {
        return requestFactory.createRequest(com.android.volley.Request.Method.POST, endpoint, requestBody, dispatcher);
    }

    public HttpRequest delete(String endpoint, JSONObject requestBody, JSONObject dispatcher) {
        String uri = convertDataToParams(endpoint, requestBody);
        return requestFactory.createRequest(com.android.volley.Request.Method.DELETE, uri, requestBody, dispatcher);
    }

    /**
     * Appends the data of a GET or DELETE to the path as query parameters.
     */
    private String convertDataToParams(String endpoint, JSONObject requestBody) {
        String uri = endpoint;
        // A null or empty body returns the endpoint unchanged and no builder is created.
        if (requestBody != null && requestBody.length() > 0) {
            CompassUriBuilder builder = new CompassUriBuilder(endpoint);
            JSONArray keys = requestBody.names();
            // Keys are visited in the order JSONObject.names() reports them. Each key has its own
            // try block, so a bad value drops only that key and the rest are still appended.
            for (int index = 0; index < keys.length(); index++) {
                try {
                    String key = keys.getString(index);
                    Object value = requestBody.get(key);
                    // An array becomes one parameter per element under the same key. For example,
                    // {"ids":["1","2"]} appends ids with value 1 and then ids with value 2.
                    // getString gives the string form of non-string elements.
                    if (value instanceof JSONArray) {
                        JSONArray allValues = (JSONArray) value;
                        for (int valueIndex = 0; valueIndex < allValues.length(); valueIndex++) {
                            builder.appendQueryParameter(key, allValues.getString(valueIndex));
                        }
                    } else if (value instanceof String) {
                        builder.appendQueryParameter(key, (String) value);
                    } else {
                        // Numbers, booleans, nested objects and JSON null are neither strings nor
                        // arrays, so they raise this exception and the key is logged and skipped.
                        throw new JSONException("Unexpected param " + value);
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "delete", "Error formatting data as query params", e);
                }
            }
            uri = builder.toString();
        }
        return uri;
    }

    @Deprecated
    public CompassHttpResult synchronousGet(String url) {
        if (syncHttpClient != null) {
            // Blocks the calling thread for up to about eight seconds inside
            // CompassSyncVolleyClient.send.
            return syncHttpClient.getWithResult(url);
        } else {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
    }

    @Deprecated
    public CompassHttpResult synchronousPut(String url, JSONObject data) {
        if (syncHttpClient != null) {
            return syncHttpClient.putWithResult(url, data);
        } else {
            CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
            return null;
        }
    }

    @Deprecated
    public CompassHttpResult synchronousPost(String url, JSONObject data) {
        if (syncHttpClient != null) {
            return syncHttpClient.postWithResult(url, data);
        } else {
            CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
            return null;
        }
    }

    @Deprecated
    public CompassHttpResult synchronousDelete(String url, JSONObject data) {
        if (syncHttpClient != null) {
            return syncHttpClient.deleteWithResult(url, data);
        } else {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
    }

    @Deprecated
    public void get(String url, final HttpClientResultCallback callback) {
        try {
            // Only exceptions thrown synchronously while starting the request are caught here.
            // They are logged and reported through the callback as a HubError built by parseError.
            compassAsyncVolleyClient.get(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            // Requires a non-null callback, because the failure is reported through it.
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void post(String url, final HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.post(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void post(String url, final JSONObject postData, @NonNull final HttpClientResultCallback callback) {
        try {
            // Same pattern as the GET wrapper: start the request, and on a synchronous exception
            // log it together with the payload and report the mapped HubError.
            compassAsyncVolleyClient.post(url, postData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url, postData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void put(String url, final JSONObject putData, @NonNull final HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.put(url, putData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "put", String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url, putData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void delete(String url, final HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.delete(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "delete", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * @param callback Must implement HttpResultCallback
     */
    public void uploadJpeg(String endpoint, byte[] jpegData, JSONObject uploadData, final HttpClientResultCallback callback) {
        Request request = null;

        // If the upload data carries "params", each param is sent as a form field
        // and the image goes in the "file" part.
        MediaType octetStreamType = MediaType.parse("application/octet-stream");

        // optJSONObject yields null when "params" is missing or is not an object. A null here
        // switches the upload to the form with a single "data" part.
        JSONObject params = null;
        if (uploadData != null) {
            params = uploadData.optJSONObject("params");
        }

        String dataTag = "file";

        // default is to send "file"
        // if params empty then "data" is sent
        if (params == null) {
            dataTag = "data";
        }

        // FORM type makes the body multipart/form-data, with one part per param followed by the
        // image part.
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // getString gives the string form of non-string param values. A value that
                    // cannot be read, or that addFormDataPart rejects, is dropped and the upload
                    // still goes ahead.
                    String value = params.getString(key);
                    multipartBuilder.addFormDataPart(key, value);
                } catch (JSONException | IllegalArgumentException e) {
                    // If we can't add form data to the request then simply don't add it.
                }
            }
        }

        // With params, the file name comes from the "key" param, and optString gives an empty
        // string when it is absent. Without params, the name is always profile.png.
        String baseFilename = params != null ? params.optString("key") : "profile.png";
        // The image part is labelled application/octet-stream rather than an image type, and it is
        // added after all form fields, so it comes last in the body.
        multipartBuilder.addFormDataPart(dataTag, baseFilename, RequestBody.create(octetStreamType, jpegData));
        RequestBody multipartBody = multipartBuilder.build();
        // Headers are set on this request directly, because the upload does not go through the
        // Volley clients' header maps. User-Agent and the release header match what the sync
        // client sends by default.
        Request.Builder requestBuilder = new Request.Builder().url(endpoint).post(multipartBody).addHeader("Accept-Encoding", "gzip").addHeader("User-Agent", WebServiceClientHelper.getInstance().userAgent()).addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        if (!(requestBuilder instanceof Request.Builder)) {
            request = requestBuilder.build();
        } else {
            request = OkHttp2Instrumentation.build(requestBuilder);
        }
        // A new OkHttpClient is created for each upload, with 15-second connect and read timeouts
        // instead of the 8 seconds used for synchronous Volley calls.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(15000, TimeUnit.MILLISECONDS);
        Object okHttpCall = !(client instanceof OkHttpClient) ? client.newCall(request) : OkHttp2Instrumentation.newCall(client, request);
        ((Call) okHttpCall).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException exception) {
                HubError error = new HubError();
                // A socket timeout maps to IMAGE_UPLOAD_TIMEOUT, which
                // HttpDispatch.Callback.shouldRetry treats as retryable. Any other IOException
                // becomes GENERIC_EXCEPTION, which it does not retry.
                error.setStatusCode(exception instanceof SocketTimeoutException ? HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT : HubError.HubErrorCode.GENERIC_EXCEPTION);
                error.setHubErrorMessage(exception.getLocalizedMessage());
                callback.didFinishWithError(error);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseString = "";
                try {
                    // Every HTTP status, including 4xx and 5xx, is delivered through
                    // didFinishRequest. Only an IOException while reading the body goes to
                    // didFinishWithError.
                    int statusCode = response.code();
                    responseString = response.body().string();
                    Map<String, List<String>> responseHeaders = response.headers().toMultimap();
                    HttpHeaders headers = new HttpHeaders();
                    Set<String> headerSet = responseHeaders.keySet();
                    // Headers are flattened to one value per name. The first value wins, so two
                    // Set-Cookie lines keep only the first. A name with an empty list gets an
                    // empty string.
                    for (String key : headerSet) {
                        String value = "";
                        List<String> list = responseHeaders.get(key);
                        if (list != null && list.size() > 0) {
                            value = list.get(0);
                        }
                        headers.set(key, value);
                    }
                    CallbackResponse requestResponse = new CallbackResponse(statusCode, headers, responseString);
                    callback.didFinishRequest(statusCode, headers, requestResponse);
                } catch (IOException e) {
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage(e.getLocalizedMessage());
                    callback.didFinishWithError(error);
                }
            }
        });
    }

    /**
     * Turns a thrown exception into a HubError that carries only a status code. A null input
     * returns null.
     */
    private static HubError parseError(Throwable error) {
        HubError hubError = null;
        if (error != null) {
            hubError = new HubError();
            HubError.HubErrorCode errorCode;

            // UnknownHostException, SocketException and SocketTimeoutException are all IOException
            // subclasses, so each ends on CONNECT_EXCEPTION, exactly as the IOException branch
            // would. Anything else, including runtime exceptions, becomes GENERIC_EXCEPTION.
            if (error instanceof UnknownHostException) {
                errorCode = HubError.HubErrorCode.CONNECT_EXCEPTION;
            } else if (error instanceof SocketException) {
                errorCode = HubError.HubErrorCode.CONNECT_EXCEPTION;
            } else if (error instanceof SocketTimeoutException) {
                errorCode = HubError.HubErrorCode.CONNECT_EXCEPTION;
            } else if (error instanceof IOException) {
                errorCode = HubError.HubErrorCode.CONNECT_EXCEPTION;
            } else {
                errorCode = HubError.HubErrorCode.GENERIC_EXCEPTION;
            }
            hubError.setStatusCode(errorCode);
        }
        return hubError;
    }

    public void getFileAsync(String url, Map<String, String> headers, HttpClientResultCallback<byte[]> callback) {
        // Unlike the other async wrappers, this one does not catch exceptions or report them
        // through the callback.
        compassAsyncVolleyClient.getFile(url, headers, callback);
    }

    public static HttpRequest recreateRequest(HttpRequestDetails persistedRequest) {
        // Always goes through getInstance and creates the shared client if needed. This lets
        // background code such as the retry timer call it without holding a client reference.
        return getInstance().requestFactory.createRequest(persistedRequest);
    }

}
