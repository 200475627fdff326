package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation follows the app's lock rule (see {@link ScreenLocker}): it applies the
 * rule again whenever its state may have changed.
 */
public interface IScreenLockable {

    /**
     * Applies the orientation lock rule again for the screen's current state.
     */
    void updateLockState();
}
