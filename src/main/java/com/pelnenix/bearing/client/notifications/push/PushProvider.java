package com.pelnenix.bearing.client.notifications.push;

/**
 * A push service: gets the device's token and starts or stops listening for pushes.
 */
public interface PushProvider {

    /**
     * Asks the provider for the device token; the callback receives it, possibly null.
     */
    void register(PushTokenCallback callback);

    void startListening();

    void stopListening();

    boolean isRegistered();

    boolean isPushEnabled();
}
