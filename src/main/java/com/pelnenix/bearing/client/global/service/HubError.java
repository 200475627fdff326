package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * An error from the hub (the backend) or from the way to it: what kind it is, the server's or the
 * exception's message, the response headers and the exception behind it.
 */
public class HubError {

    /** The domain of errors raised on the device rather than by the server. */
    public static final String CLIENT_ERROR_DOMAIN = "client";

    public enum HubErrorCode {
        GENERIC_EXCEPTION,
        CONNECT_EXCEPTION,
        DEVICE_OFFLINE,
        NETWORK_REQUEST_TIMEOUT,
        GATEWAY_TIMEOUT,
        IMAGE_UPLOAD_TIMEOUT,
        UNAUTHORIZED_REQUEST,
        ITEM_NOT_FOUND,
        ERROR_PROCESSING_ITEM
    }

    /**
     * A new error is GENERIC_EXCEPTION until a status code is set.
     */
    private HubErrorCode statusCode = HubErrorCode.GENERIC_EXCEPTION;
    private String hubErrorMessage;
    private String domain;
    private String reason;
    private HttpHeaders headers;
    private Exception exception;

    public HubError() {
    }

    /**
     * domain is CLIENT_ERROR_DOMAIN for errors raised on the device.
     */
    public HubError(String message, String domain) {
        this.hubErrorMessage = message;
        this.domain = domain;
    }

    public HubError(String message, String domain, String reason) {
        this(message, domain);
        this.reason = reason;
    }

    /**
     * An error for a failed request: 404 is a missing item, 401 an unauthorized request, a
     * response-less failure a connection problem.
     */
    public static HubError fromException(Exception error) {
        HubError hubError = new HubError();
        hubError.setException(error);
        // A null error gives an error with no message, no exception and no headers.
        hubError.setHubErrorMessage(error != null ? error.getLocalizedMessage() : null);
        if (error instanceof com.android.volley.VolleyError) {
            com.android.volley.NetworkResponse response = ((com.android.volley.VolleyError) error).networkResponse;
            // Any HTTP response, whatever its status, means the server answered; only a failure
            // without a response is checked for a timeout or no connection.
            if (response != null) {
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(response.headers);
                hubError.setHeaders(headers);
                // Every status other than 404 and 401 maps to ERROR_PROCESSING_ITEM.
                hubError.setStatusCode(response.statusCode == 404 ? HubErrorCode.ITEM_NOT_FOUND
                        : response.statusCode == 401 ? HubErrorCode.UNAUTHORIZED_REQUEST
                        : HubErrorCode.ERROR_PROCESSING_ITEM);
            } else if (error instanceof com.android.volley.TimeoutError) {
                hubError.setStatusCode(HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else if (error instanceof com.android.volley.NoConnectionError) {
                // Any other Volley error without a response, and every exception that is not a
                // Volley error, keeps GENERIC_EXCEPTION.
                hubError.setStatusCode(HubErrorCode.DEVICE_OFFLINE);
            }
        }
        return hubError;
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    /** The error's message, as {@link #getHubErrorMessage()}. */
    public String getMessage() {
        return hubErrorMessage;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Domain and reason appear only when set, e.g. DEVICE_OFFLINE, domain "client", no reason
        // and message "x" give "HubError{DEVICE_OFFLINE, client, x}".
        return "HubError{" + statusCode + (domain != null ? ", " + domain : "") + (reason != null ? ", " + reason : "")
                + ", " + hubErrorMessage + "}";
    }
}
