package com.pelnenix.bearing.client.notifications.push;

/**
 * Receives the device's push token once the push provider has it (it may be null).
 */
public interface PushTokenCallback {

    /**
     * May be called with null when the provider has no token, so implementations must check for
     * it.
     */
    void onTokenReady(String token);
}
