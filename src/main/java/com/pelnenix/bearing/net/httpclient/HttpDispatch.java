/*
 * Base type for dispatching an HttpRequest. Its nested Callback carries the result hooks and the
 * default retry rule. Callbacks are referred to by class, and getCallbackFromName rebuilds one
 * from a stored class name by reflection. HttpRetryTask uses this to reach the callback of a
 * persisted request.
 */
package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

/**
 * Represents a dispatch for an {@link HttpRequest}.
 */
public abstract class HttpDispatch {

    private static final String TAG = HttpDispatch.class.getSimpleName();

    public static class Callback {
        /**
         * The default hooks do nothing. HttpRetryTask passes fromRetry as true when it delivers
         * the result of a replayed request.
         */
        public void onComplete(final HttpRequestDetails completedRequest, final JsonHttpResult result, boolean fromRetry) {

        }

        public void onError(final HttpRequestDetails failedRequest, final ErrorHttpResult error, boolean fromRetry) {

        }

        /**
         * A result without a HubError is never retried. Only the timeout, offline, connection and
         * unauthorized codes listed below are.
         */
        public boolean shouldRetry(HttpRequestDetails request, ErrorHttpResult error) {
            HubError hubError = error.error;
            if (hubError == null) {
                return false;
            }
            // Don't retry anything except an expected error type coming off the wire
            switch (hubError.getStatusCode()) {
                case NETWORK_REQUEST_TIMEOUT:
                case IMAGE_UPLOAD_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case DEVICE_OFFLINE:
                case CONNECT_EXCEPTION:
                case UNAUTHORIZED_REQUEST:
                    return true;
                default:
                    return false;
            }
        }
    }

    static Callback getCallbackFromName(String className) {
        if (!TextUtils.isEmpty(className)) {
            try {
                // Needs an accessible no-argument constructor. An empty name, a load failure, or a
                // class that loads but is not a Callback all return null.
                Object maybeCallback = Class.forName(className).newInstance();
                if (maybeCallback instanceof Callback) {
                    return (Callback) maybeCallback;
                }
            } catch (ClassNotFoundException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " + className, e);
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " + className, e);
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " + className, e);
            }
        }
        return null;
    }

    public abstract void dispatch(Class<? extends Callback> callback);

}
