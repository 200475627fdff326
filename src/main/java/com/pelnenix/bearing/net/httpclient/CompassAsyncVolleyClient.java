/*
 * Sends JSON requests through the shared NetworkQueue, using a default header map built once in
 * the constructor and reused by every verb method. Each verb method goes through doRequest, which
 * wraps the callback via CallbackRequestFactory, attaches the shared headers, turns off response
 * caching and allows a single 8-second attempt. getFile takes its own path: a byte-array request
 * with caller-supplied headers only, caching left on, and didStartRequest called before queuing.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CompassAsyncVolleyClient {
    /** Tag for logging and other identifiers */
    private static final String TAG = "CompassAsyncVolleyClient";

    /**
     * Shared by every request from this client. addHeader changes it for all later
     * calls.
     */
    Map<String, String> headers = new HashMap<String, String>();

    public CompassAsyncVolleyClient(){
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        // The default locale becomes the Accept-Language value with underscores swapped for
        // hyphens, so en_US is sent as en-US. The header is skipped if the locale or its string is
        // null.
        final Locale locale = Locale.getDefault();
        if ((locale != null)) {
            final String language = locale.toString();
            if (language != null) {
                final String replaced = language.replaceAll("_", "-");
                headers.put("Accept-Language", replaced);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    /**
     * Writes into the map that every later request from this client shares. Reusing a key replaces
     * the earlier value, including a default set in the constructor.
     */
    public void addHeader(String key, String value){
        headers.put(key, value);
    }

    public void get(String url, HttpClientResultCallback callback){
        doRequest(Request.Method.GET, url, callback, null, headers);
    }

    private void doRequest(final int httpMethod, final String url, final HttpClientResultCallback callback, final JSONObject content, final Map<String, String> headers){
        final NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(
                        httpMethod,
                        url,
                        callback,
                        content);

        // The shared map itself is passed, so whatever addHeader has stored by now goes out with
        // this request.
        request.addAllHeaders(headers);
        request.setShouldCache(false);
        // Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier. With 8000 ms and zero retries, a timed-out request fails without a second
        // try.
        final RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 0, 1f);
        request.setRetryPolicy(retryPolicy);

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    public void post(String url, HttpClientResultCallback callback){
        doRequest(Request.Method.POST, url, callback,null, headers);
    }

    public void post(String url, JSONObject payload, HttpClientResultCallback callback){
        doRequest(Request.Method.POST, url, callback, payload, headers);
    }

    public void put(String url, JSONObject payload, HttpClientResultCallback callback){
        doRequest(Request.Method.PUT, url, callback, payload, headers);
    }

    public void delete(String url, HttpClientResultCallback callback){
        doRequest(Request.Method.DELETE, url, callback, null, headers);
    }

    /**
     * These headers are separate from the client's shared map, so User-Agent, Udid and the other
     * defaults are not added to file downloads by this method.
     */
    public void getFile(String url, Map<String, String> headers, final HttpClientResultCallback<byte []> callback){
        final Map<String, String> fileHeaders = new HashMap<String, String>();
        if(headers != null){
            // The extra headers apply to this file request only.
            fileHeaders.putAll(headers);
        }

        Response.Listener listener = new Response.Listener<GenericCallbackResponse<byte[]>>() {
            @Override
            public void onResponse(GenericCallbackResponse<byte[]> response) {
                // A null response still reaches the callback, as status 0 with no headers or data.
                if (response != null) {
                    callback.didFinishRequest(response.statusCode, response.headers, response.result);
                }
                else {
                    callback.didFinishRequest(0, null, null); //unknown error
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors here go through HubError.fromException, not the status mapping used for
                // JSON requests.
                callback.didFinishWithError(HubError.fromException(error));
            }
        };

        GenericCallbackRequest<byte []> request = new GenericCallbackRequest<byte []>(
                Request.Method.GET,
                url,
                listener,
                errorListener) {
            @Override
            protected byte[] convertResponseData(byte[] rawData) {
                return rawData;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Caller headers are laid over whatever the base request supplies, so a caller
                // header with the same name wins.
                Map<String, String> requestHeaders = super.getHeaders();
                requestHeaders.putAll(fileHeaders);
                return requestHeaders;
            }
        };

        // Unlike doRequest, this lets file responses be served from Volley's cache.
        request.setShouldCache(true);

        callback.didStartRequest();

        NetworkQueue.getInstance().addToRequestQueue(request);
    }
}
