package com.pelnenix.bearing.net.httpclient;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton that holds the Volley request queue shared by the application.
 */
public class NetworkQueue {
    private final static String TAG = NetworkQueue.class.getSimpleName();

    /**
     * Singleton Instance
     */
    private static NetworkQueue mInstance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * Private Constructor
     *
     * This class initializes the Volley HTTP library to make network calls and load images.
     */
    private NetworkQueue() {
        // Responses are cached on disk under an "http" folder inside the app cache directory,
        // capped at 1024 * 1024 = 1,048,576 bytes.
        File cacheDir = new File(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/http");
        Cache cache = new DiskBasedCache(cacheDir, 1024 * 1024); // 1 MB disk cache.
        Network network = new BasicNetwork(new OkHttpStack());
        requestQueue = new RequestQueue(cache, network);
        // The queue must be started before any request is added, or added requests are never
        // dispatched.
        requestQueue.start();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // This LRU cache is never read or written by the two methods below, so it holds
            // nothing.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            // Bitmaps are not kept in memory.
            @Override
            public Bitmap getBitmap(String url) {
                // Returning null makes ImageLoader always go to the request queue, so every image
                // load is a network or disk-cache request.
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        });
    }


    /**
     * Returns the singleton instance
     * @return
     */
    public static synchronized NetworkQueue getInstance() {
        // Synchronized on the class, so concurrent first calls still build only one queue and one
        // disk cache.
        if (mInstance == null) {
            mInstance = new NetworkQueue();
        }
        return mInstance;
    }


    /**
     * Returns the memory managed queue
     * @return
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }


    /**
     * Sets up the the standard headers we'd like to add to the request.
     * @return
     */
    static Map<String, String> insertStandardHeaders(Map<String, String> headers) {
        // A null or empty map is swapped for a new HashMap, so an immutable empty map passed in is
        // never written to; a non-empty map passed in is changed in place and returned.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }
        // These headers overwrite any same-named entries the caller already put in the map.
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        headers.put("Access-Token", User.getInstance().getAccessToken());
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        // Udid is left out rather than sent as null when the device id is unknown.
        if (udid != null) {
            headers.put("Udid", udid);
        }
        return headers;
    }


    /**
     * Generic method for adding a request onto the queue.
     * @param req
     * @param <T>
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }


    /**
     * Helper method to parse out content type headers and replace the mislabeled ISO-8859-1 encoding
     * type with UTF-8.
     *
     * @param response
     * @return
     */
    static NetworkResponse modifyCharsetWithUtf8Fallback(NetworkResponse response) {
        // Header lookup is tried with the exact "Content-Type" key first, then all lower case,
        // since the map's keys are matched case-sensitively here.
        String contentType = response.headers.get("Content-Type");
        if (TextUtils.isEmpty(contentType)) {
            contentType = response.headers.get("Content-Type".toLowerCase());
        }
        // With no Content-Type header the response is returned unchanged and the caller's charset
        // default applies.
        if (!TextUtils.isEmpty(contentType)) {
            /* Use the content type we found, but ensure it is using the utf 8 charset. */
            contentType = contentType.toLowerCase();
            // The whole value is lower-cased first, so a "charset=ISO-8859-1" in any case is
            // matched; for example "text/html; charset=ISO-8859-1" becomes "text/html;
            // charset=utf-8".
            if (contentType.contains("charset")) {
                /* If the content type's charset is ISO-8859-1, replace it with utf-8. */
                contentType = contentType.replace("ISO-8859-1".toLowerCase(), "UTF-8".toLowerCase());
            } else {
                /* The content type header doesn't indicate the charset at all - provide utf-8. */
                contentType = contentType + "; charset=" + "UTF-8".toLowerCase();
            }
            // The rewritten value is stored under "Content-Type" even when it was found under the
            // lower-case key, so both keys may then be present.
            response.headers.put("Content-Type", contentType);
        }
        return response;
    }


    /**
     * This is a class that extends JsonRequest. It sets the headers that we are looking for, and also
     * alters the charset returned in the content header to UTF-8 if it is being reported as ISO-8859-1.
     */
    public static class CallbackRequest extends JsonRequest {

        private Map<String, String> headers;

        CallbackRequest(int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);

            // Standard headers are set first and addDefaultHeaders then overwrites them, so Udid
            // is always present here, even as null.
            headers = insertStandardHeaders(null);
            addDefaultHeaders();
        }

        private void addDefaultHeaders() {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
            headers.put("Accept", "application/json");
            headers.put("Cache-Control", "no-cache");
            headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            headers.put("Access-Token", User.getInstance().getAccessToken());
            Locale currentLocale = Locale.getDefault();
            if (currentLocale != null) {
                String languageCountryTag = currentLocale.toString();
                if (languageCountryTag != null) {
                    // Locale.toString gives forms like "en_US", turned into "en-US" for
                    // Accept-Language.
                    String languageTag = languageCountryTag.replaceAll("_", "-");
                    headers.put("Accept-Language", languageTag);
                }
            }
        }


        /**
         * Returns the headers set on this request.
         * @return
         */
        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }


        /**
         * Adds all of the given headers to this request.
         * @param additionalHeaders
         */
        public void addAllHeaders(Map<String, String> additionalHeaders) {
            // Added headers replace any standard header with the same name.
            headers.putAll(additionalHeaders);
        }


        /**
         * Replaces a reported ISO-8859-1 charset with UTF-8 before decoding the body.
         *
         * @param response
         * @return
         */
        @Override
        protected Response<CallbackResponse> parseNetworkResponse(NetworkResponse response) {
            // The charset must be fixed before parseCharset reads the headers, or ISO-8859-1 would
            // be used to decode the body.
            response = modifyCharsetWithUtf8Fallback(response);
            String text;
            try {
                text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                return Response.<CallbackResponse>error(new ParseError(e));
            }
            HttpHeaders headers = new HttpHeaders();
            headers.setAll(response.headers);
            CallbackResponse cbResponse = new CallbackResponse(response.statusCode, headers, text);
            return Response.success(cbResponse, HttpHeaderParser.parseCacheHeaders(response));
        }
    }


    /**
     * Simple standard class extension to JsonObjectRequest to make sure we always contain the headers
     * we need for our application.
     */
    public static class CCJsonObjectRequest extends JsonObjectRequest {

        private Map<String, String> headers;

        public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            // Each request gets its own map, so headers added to one request never leak into
            // another.
            headers = insertStandardHeaders(null);
        }

        public CCJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);
            headers = insertStandardHeaders(null);
        }


        /**
         * Return the headers that contain the standard values plus any added ones.
         * @return
         */
        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }


        /**
         * Just adds a header to this JsonObjectsRequest
         * @param key
         * @param value
         */
        public void addHeader(String key, String value) {
            headers.put(key, value);
        }


        /**
         * Adds all of the given headers to this request
         *
         * @param additionalHeaders
         */
        public void addAllHeaders(Map<String, String> additionalHeaders) {
            headers.putAll(additionalHeaders);
        }


        /**
         * Override for fixing content type header when it doesn't identify UTF-8 correctly
         * @param response
         * @return
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            response = modifyCharsetWithUtf8Fallback(response);
            // The corrected Content-Type is what the JSON parser uses to pick the charset.
            return super.parseNetworkResponse(response);
        }
    }


    /**
     * Simple standard class extension to StringRequest to make sure we always contain the right standard headers
     * regardless of the providing source.
     */
    public static class CCStringRequest extends StringRequest {

        private Map<String, String> headers;

        public CCStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            headers = insertStandardHeaders(null);
        }

        public CCStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            headers = insertStandardHeaders(null);
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            response = modifyCharsetWithUtf8Fallback(response);
            // StringRequest decodes with the charset from the rewritten header.
            return super.parseNetworkResponse(response);
        }
    }

}
