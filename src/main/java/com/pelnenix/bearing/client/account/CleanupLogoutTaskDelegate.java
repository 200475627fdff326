package com.pelnenix.bearing.client.account;

/**
 * Told when a {@link CleanupLogoutTask} has logged the user out.
 */
public interface CleanupLogoutTaskDelegate {

    /**
     * Takes no arguments: the delegate learns only that the logout cleanup is over, with no result
     * or error.
     */
    void onLogoutCleanupFinished();
}
