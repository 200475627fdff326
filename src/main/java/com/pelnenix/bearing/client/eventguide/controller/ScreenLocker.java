package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Screen orientation rule: phones stay in portrait, tablets rotate with the device. A screen may
 * hold its current orientation for a while (disableScreenRotation) and give it back
 * (enableScreenRotation), which applies the rule again.
 */
public final class ScreenLocker {

    private ScreenLocker() {
    }

    public static void updateLockState(Activity activity) {
        // UNSPECIFIED lets a tablet follow the device; phones are pinned to portrait.
        activity.setRequestedOrientation(ApplicationDelegate.isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void disableScreenRotation(Activity activity) {
        // LOCKED keeps whatever orientation is showing now.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void enableScreenRotation(Activity activity) {
        // This does not restore what was set before the lock. It applies the phone/tablet rule
        // again.
        updateLockState(activity);
    }
}
