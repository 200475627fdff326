/*
 * Runs Volley requests synchronously by pairing each CallbackRequest with a RequestFuture and
 * blocking on it, then returns a CompassHttpResult instead of invoking callbacks. The constructor
 * builds a default header map once. Every send copies that map onto its request, and
 * CompassHttpClient may add to it. The four *WithResult methods only choose the Volley method and
 * fix the data type to JSON. Failures become a HubError plus a numeric status by unwrapping the
 * exception chain down to a VolleyError.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * This class wraps Volley to make synchronous calls.
 */
public class CompassSyncVolleyClient {
    private static final String TAG = CompassSyncVolleyClient.class.getSimpleName();

    Map<String, String> headers;

    public CompassSyncVolleyClient() {
        headers = new HashMap<>();
        // User-Agent and Udid are read from WebServiceClientHelper once, when the client is built,
        // so later changes there do not reach an existing client.
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        Locale userLocale = Locale.getDefault();
        if (userLocale != null) {
            // Locale.toString uses underscores, for example en_US, which becomes en-US for
            // Accept-Language.
            String language = userLocale.toString();
            if (language != null) {
                language = language.replaceAll("_", "-");
                headers.put("Accept-Language", language);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    CompassHttpResult getWithResult(String url) {
        return send(Request.Method.GET, url, null, "application/json");
    }

    CompassHttpResult putWithResult(String url, JSONObject body) {
        return send(Request.Method.PUT, url, body, "application/json");
    }

    CompassHttpResult postWithResult(String url, JSONObject body) {
        return send(Request.Method.POST, url, body, "application/json");
    }

    CompassHttpResult deleteWithResult(String url, JSONObject body) {
        return send(Request.Method.DELETE, url, body, "application/json");
    }

    protected CompassHttpResult send(int requestMethod, String url, JSONObject postData, String dataType) {
        RequestFuture<CallbackResponse> futureRequest = RequestFuture.newFuture();
        // A null body becomes an empty string, so calls without data send no content.
        String body = postData != null ? postData instanceof JSONObject ? JSONObjectInstrumentation.toString(postData) : postData.toString() : "";
        // The same future is passed as both the success listener and the error listener, so either
        // outcome completes the get below.
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(requestMethod, url, body, futureRequest, futureRequest);

        // add headers
        request.addAllHeaders(headers);

        //This is to disable Volley caching
        request.setShouldCache(false);


        //Disable retries.
        int shortTimeoutMs = 8000;
        // DefaultRetryPolicy with 8000 ms, zero retries and a backoff of 1.0 makes each request a
        // single 8-second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(shortTimeoutMs, 0, 1.0f));
        NetworkQueue.getInstance().addToRequestQueue(request);

        CallbackResponse response = null;
        Result parsedResult = null;
        VolleyError volleyException;
        int errorCode;

        try {
            // Waits one millisecond longer than Volley's own timeout. Volley's TimeoutError
            // normally completes the future first and arrives here as an ExecutionException.
            response = futureRequest.get(shortTimeoutMs + 1, TimeUnit.MILLISECONDS);
            if (response == null) {
                throw new ResultException();
            }
            // A response without a result yields a null Result but still counts as a success.
            parsedResult = response.result != null ? Result.fromContent(response.result.toString(), dataType) : null;


            // Success always reports status 200. The real HTTP status of the response is not read
            // here.
            return new CompassHttpResult(parsedResult, 200, null, response.headers != null ? response.headers : new HttpHeaders());

        } catch (TimeoutException e) {
            // Proactive timeout here.  Just go ahead and fail the call.
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            volleyException = new VolleyError(e);
            error.setException(volleyException);
            error.setHubErrorMessage(volleyException.getLocalizedMessage());
            // response is still null here because get threw before it was assigned, so the result
            // carries empty headers.
            return new CompassHttpResult(null, 200, error, response != null && response.headers != null ? response.headers : new HttpHeaders());
        } catch (InterruptedException | ExecutionException | ResultException e) {

            Throwable thrown = e;

            // Keep going until we hit the source of this failure (hopefully Volley)
            while ((thrown.getCause() != null) && !(thrown instanceof VolleyError)) {
                thrown = thrown.getCause();
            }

            // If we didn't find a VolleyError, we'll need to create one.
            volleyException = (thrown instanceof VolleyError) ? (VolleyError) thrown : new VolleyError(e);

            // If we have a server response with data in it, use its status code.
            if ((volleyException.networkResponse != null) && (volleyException.networkResponse.data != null)) {
                errorCode = volleyException.networkResponse.statusCode;
            } else {
                // Don't have an error code to report, so give a generic 500.
                errorCode = 500;
            }

            // Example: a 504 maps to GATEWAY_TIMEOUT and a 408 maps to NETWORK_REQUEST_TIMEOUT. A
            // 404 with a body, on a device that is online, stays ERROR_PROCESSING_ITEM with status
            // 404. The checks below then override the code for timeouts, lost connections and
            // offline devices.
            HubError.HubErrorCode hubErrorCode = errorCode == 504 ? HubError.HubErrorCode.GATEWAY_TIMEOUT : errorCode == 408 ? HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT : HubError.HubErrorCode.ERROR_PROCESSING_ITEM;
            if (volleyException.getCause() instanceof TimeoutException) {
                hubErrorCode = HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT;
            } else if (volleyException instanceof TimeoutError) {
                hubErrorCode = HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT;
            } else if (volleyException instanceof NoConnectionError) {
                hubErrorCode = HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT;
            } else if (!NetworkAvailabilityCheck.isOnline()) {
                hubErrorCode = HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT;
            }

            HubError error = new HubError();
            error.setStatusCode(hubErrorCode);
            error.setException(volleyException);
            error.setHubErrorMessage(volleyException.getLocalizedMessage());
            return new CompassHttpResult(null, errorCode, error, response != null && response.headers != null ? response.headers : new HttpHeaders());
        }
    }
}
