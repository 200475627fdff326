package com.pelnenix.bearing.net;

/**
 * How a {@link ServiceRequest} went, as far as the app's framework is concerned.
 */
public enum AppStatus {
    /**
     * Every value except OK names a way the request failed.
     */
    OK,
    OFFLINE,
    NETWORK_ERROR,
    SERVER_ERROR
}
