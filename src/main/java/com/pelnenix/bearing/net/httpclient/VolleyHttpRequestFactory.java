package com.pelnenix.bearing.net.httpclient;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley implementation to create an Http Request
 */
final class VolleyHttpRequestFactory extends CompassHttpRequestFactory {
    private static final String TAG = VolleyHttpRequestFactory.class.getSimpleName();

    /**
     * Creates the Volley Http Request
     *
     * @param httpMethod
     * @param url
     * @param extraHeaders
     * @param body
     * @param requestParams
     * @return A Volley Http Request
     */
    @Override
    public HttpRequest factory(int httpMethod, String url, Map<String, String> extraHeaders, JSONObject body, JSONObject requestParams) {
        return new VolleyHttpRequest(httpMethod, url, extraHeaders, body, requestParams);
    }

    /**
     * Volley request that parses the response into a JsonHttpResult.
     */
    private static class VolleyRequest extends JsonRequest<HttpResult> {

        /**
         * Standard headers are taken when the request is built; addHeaders then overrides them by
         * name.
         */
        private Map<String,String> headers = NetworkQueue.insertStandardHeaders(null);

        public VolleyRequest(int httpMethod, String url, String requestBody, Response.Listener<HttpResult> listener, Response.ErrorListener errorListener) {
            super(httpMethod, url, requestBody, listener, errorListener);
        }

        /**
         * Adds all of the incoming headers to the request.
         *
         * @param incoming
         */
        public void addHeaders(Map<String, String> incoming) {
            if (headers == null) {
                headers = new HashMap<String, String>(incoming);
            } else {
                headers.putAll(incoming);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<HttpResult> parseNetworkResponse(NetworkResponse response) {
            response = NetworkQueue.modifyCharsetWithUtf8Fallback(response);
            Response<HttpResult> httpResponse;
            try {
                byte[] payload = response.data;
                String charset = HttpHeaderParser.parseCharset(response.headers);
                String jsonString = new String(payload, charset);
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(response.headers);
                // An empty body, such as for a 204 response, gives a null JSON body rather than a
                // parse error.
                JSONObject body = (TextUtils.isEmpty(jsonString)) ? null : JSONObjectInstrumentation.init(jsonString); // The body could be empty if it's a response code like 204 (No content)
                JsonHttpResult jsonHttpResult = new JsonHttpResult(body, response.statusCode);
                httpResponse = Response.success(jsonHttpResult, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException | UnsupportedEncodingException je) {
                httpResponse = Response.error(new ParseError(je));
            }
            return httpResponse;
        }
    }

    /**
     * Converts the HttpRequest into a Volley Request.
     */
    private static class VolleyHttpRequest extends HttpRequest {

        VolleyHttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject requestParams) {
            super(httpMethod, url, headers, body, requestParams);
        }


        /**
         * Adds to the request queue
         * @param listener Volley response listener
         * @param errorListener Volley error listener
         */
        private void addRequest(Response.Listener<HttpResult> listener, Response.ErrorListener errorListener) {
            JSONObject body = this.body();
            String useableBody = useableBody(body);
            VolleyRequest volleyRequest = new VolleyRequest(this.httpMethod(), this.url(), useableBody, listener, errorListener);
            volleyRequest.addHeaders(this.headers());
            // Results are never taken from or written to the 1 MB disk cache.
            volleyRequest.setShouldCache(false);
            // 8 second timeout, no retries.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
            NetworkQueue.getInstance().addToRequestQueue(volleyRequest);
        }

        /**
         * Will create the String needed for body depending on what the HttpMethod is for the request.
         *
         * @param body
         * @return the body as a string.
         */
        private String useableBody(JSONObject body){
            String useableBody = "";
            // GET and DELETE never carry a body, nor does a null body; these send an empty string.
            if ((body != null) && (this.httpMethod() != Request.Method.GET) && (this.httpMethod() != Request.Method.DELETE)) {
                // Always false for a non-null JSONObject, so the instrumented toString is the path
                // taken.
                if (!(body instanceof JSONObject)) {
                    /* Here we know body isn't a JSONObject, so we can call toString directly. */
                    useableBody = body.toString();
                } else {
                    useableBody = JSONObjectInstrumentation.toString(body);
                }
            }
            return useableBody;
        }

        // Blocks until the request completes or times out.
        @Override
        public HttpResult waitForResponse(){
            RequestFuture<HttpResult> future = RequestFuture.newFuture();
            this.addRequest(future, future);
            HttpResult httpResult;
            try {
                // The wait is 8001 ms, one millisecond past the request timeout, so Volley
                // normally reports its own TimeoutError first.
                httpResult = future.get(8001L, TimeUnit.MILLISECONDS);
                // A null result is turned into an ERROR_PROCESSING_ITEM error with status 0, so
                // callers never get null.
                if (null == httpResult) {
                    HubError hubError = new HubError();
                    hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                    httpResult = new ErrorHttpResult(hubError, 0);
                }
            } catch (TimeoutException e) {
                VolleyError timedOut = new TimeoutError();
                timedOut.initCause(e);
                httpResult = processVolleyError(timedOut);
            } catch (InterruptedException | ExecutionException ie) {
                /* We could not get a valid response. It might be possible that Volley already converted
                 * the problem to a VolleyError, so lets dig into any potential causes we find. */
                Throwable cause = ie;
                // Walks the cause chain until a VolleyError is found or the chain ends, so its
                // network response and type can be kept.
                while ((cause.getCause() != null) &&  !(cause instanceof VolleyError)) {
                    cause = cause.getCause();
                }
                VolleyError volleyError;
                if (cause instanceof VolleyError) {
                    volleyError =(VolleyError)cause;
                } else {
                    volleyError = new VolleyError(ie);
                }
                httpResult = processVolleyError(volleyError);
            }
            return httpResult;
        }

        /**
         * Takes a VolleyError and transforms it into an ErrorHttpResult to handle Volley errors in a unique way.
         * @param error
         * @return an ErrorHttpResult.
         */
        private ErrorHttpResult processVolleyError(VolleyError error) {
            HubError hubError = new HubError();
            String responseBody = null;
            // 500 is used when there is no network response, for example on timeouts or no
            // connection.
            int statusCode = 500;
            if (error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(error.networkResponse.headers);
                hubError.setHeaders(headers);
                if (error.networkResponse.data != null)  {
                    // Decoded with the platform default charset, not the response charset.
                    responseBody = new String(error.networkResponse.data);
                }
            }

            // Timeouts and lost connections are classed before the status code, since they carry
            // no real HTTP status.
            if ((error.getCause() instanceof TimeoutException) || (error instanceof TimeoutError)) {
                hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            }
            else if (error instanceof NoConnectionError) {
                hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            }
            else {
                switch (statusCode) {
                    case 408:
                        hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
                        break;
                    case 504:
                        hubError.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
                        break;
                    case 401: {
                        hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                        // If we think that we are logged in, broadcast that the user is unauthorized.
                        if (ApplicationSettings.isFeatureEnabled("access_token_expiration")) {
                            // The unauthorized broadcast is sent only when the feature is on and
                            // the user is thought to be logged in, so logged-out 401s stay silent.
                            if (AuthenticationHelper.isAuthenticated()) {
                                Intent intent = new Intent("com.pelnenix.userUnauthorized");
                                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
                            }
                        }
                        break;
                    }
                    default:
                        hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                        break;
                }
            }

            // The server's body is preferred as the message, falling back to the exception text
            // when empty.
            if (TextUtils.isEmpty(responseBody)) {
                hubError.setHubErrorMessage(error.getLocalizedMessage());
            } else {
                hubError.setHubErrorMessage(responseBody);
            }
            hubError.setException(error);
            return new ErrorHttpResult(hubError, statusCode);
        }

        @Override
        public void dispatch(Class<? extends HttpDispatch.Callback> resultsHandler) {
            // A null handler falls back to the base Callback class.
            final Class<? extends HttpDispatch.Callback> usableResultsHandler = ((null != resultsHandler) ? resultsHandler : HttpDispatch.Callback.class);
            // The success cast holds because VolleyRequest only ever delivers a JsonHttpResult.
            this.addRequest(result -> handleSuccess(usableResultsHandler, (JsonHttpResult) result), error -> handleError(usableResultsHandler, processVolleyError(error)));
        }

    }

}
