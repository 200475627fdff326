/*
 * Builds Volley requests whose listeners report back to an HttpClientResultCallback. The success
 * listener passes status code, headers and result straight through. The error listener turns a
 * VolleyError into a HubError, picking its status code from the HTTP status or, when there is no
 * response, from the error type. A null callback makes both listeners do nothing.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

/**
 * Factory for new CallbackRequest instances.
 */
public class CallbackRequestFactory {

    /**
     * @param httpMethod            HTTP method for this request
     * @param url                    Resource URL
     * @param callback            HTTP callback from which to create a listener
     * @param requestBodyJson        Request body for PUT or POST; can be null
     * @return An HTTP request instance
     */
    public static NetworkQueue.CallbackRequest createRequest(
            final int httpMethod,
            final String url,
            final HttpClientResultCallback callback,
            final JSONObject requestBodyJson) {


        final Response.Listener<CallbackResponse> delegate = new Response.Listener<CallbackResponse>() {
            @Override public void onResponse(CallbackResponse response) {
                // A null response is dropped too, so the callback then hears nothing for this
                // request.
                if(callback == null || response == null){
                    return;
                }
                callback.didFinishRequest(response.statusCode, response.headers, response.result);
            }
        };

        final Response.ErrorListener errorDelegate = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                if (callback == null) {
                    return;
                }
                final HubError error = new HubError();
                // Only errors that carry a server response get headers and the Volley message
                // copied. This branch returns early, so the fallback below never overwrites them.
                if(volleyError != null && volleyError.networkResponse != null){

                    final HttpHeaders headers = new HttpHeaders();
                    headers.setAll(volleyError.networkResponse.headers);
                    error.setHeaders(headers);
                    error.setHubErrorMessage(volleyError.getMessage());

                    // For example, a 403 becomes ERROR_PROCESSING_ITEM and a 401 becomes
                    // UNAUTHORIZED_REQUEST, while a 500 or 404 falls to GENERIC_EXCEPTION.
                    if (403 == volleyError.networkResponse.statusCode) {
                        error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                    } else if (401 == volleyError.networkResponse.statusCode) {
                        error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                    } else {
                        error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    }

                    callback.didFinishWithError(error);
                    return;
                }

                // With no server response, a NoConnectionError marks the device offline. Any other
                // error, including a null one, is generic, and the message is a fixed text rather
                // than Volley's.
                if(volleyError instanceof NoConnectionError){
                    error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
                }
                else{
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                }

                error.setHubErrorMessage("Unknown error");

                callback.didFinishWithError(error);
            }
        };

        // The body is sent as its JSON string, or as null when no body was given.
        return new NetworkQueue.CallbackRequest(
                        httpMethod,
                        url,
                        requestBodyJson != null ? (requestBodyJson instanceof JSONObject ? JSONObjectInstrumentation.toString(requestBodyJson) : requestBodyJson.toString()) : null,
                        delegate,
                        errorDelegate
        );
    }
}
