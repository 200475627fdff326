/*
 * Checks that values written through the static PreferencesHelper methods read back as written.
 * Per-event values are kept apart by event id and cleared together. Push notifications, the push
 * token, player keys and the device id each keep their own value. The data-center toggle switches
 * only between us and eu, and the game player flag is kept only while the game feature is on.
 * Values persist within a test, so each test first sets what it later reads.
 */
package com.pelnenix.bearing.client.global.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.notifications.push.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** What the preferences keep comes back as kept: per event, per user, and app-wide. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {

    @Test
    public void eventPreferencesAreKeptPerEventAndClearedTogether() {
        // Two values are set for e1 only; the reads for e2 show the defaults, false and 0.
        PreferencesHelper.enableSyncLogging("e1", true);
        PreferencesHelper.setCurrentBannerIndexForEvent("e1", 3);
        assertTrue(PreferencesHelper.isSyncLoggingEnabled("e1"));
        assertFalse(PreferencesHelper.isSyncLoggingEnabled("e2"));
        assertEquals(3, PreferencesHelper.getCurrentBannerIndexForEvent("e1"));
        assertEquals(0, PreferencesHelper.getCurrentBannerIndexForEvent("e2"));
        // enableSyncLogging stores its value under the key "syncLogging", which the generic
        // per-event accessors can see.
        assertTrue(PreferencesHelper.containBooleanPreferenceForEvent("e1", "syncLogging"));

        // Without an event nothing is kept.
        PreferencesHelper.setBooleanPreferenceForEvent("", "syncLogging", true);
        // With an empty event id the write is dropped, and the read returns false.
        assertFalse(PreferencesHelper.getBooleanPreferenceForEvent("", "syncLogging"));

        // Deleting e1's preferences resets both the boolean and the banner index to their
        // defaults.
        PreferencesHelper.deleteLocalSharedPreferenceForEvent("e1");
        assertFalse(PreferencesHelper.isSyncLoggingEnabled("e1"));
        assertEquals(0, PreferencesHelper.getCurrentBannerIndexForEvent("e1"));
    }

    @Test
    public void pushesTokensKeysAndDeviceIdComeBackAsSaved() {
        assertNull(PreferencesHelper.getLastPushNotification("e1"));
        // Notifications are stored per event, so e2 still reads null afterwards.
        PreferencesHelper.setLastPushNotification("e1", new PushNotification("Doors open at nine", new Date(1000)));
        assertEquals("Doors open at nine", PreferencesHelper.getLastPushNotification("e1").getMessage());
        assertNull(PreferencesHelper.getLastPushNotification("e2"));

        // Before a token is set, the token reads as an empty string, not null.
        assertEquals("", PreferencesHelper.getPushToken());
        PreferencesHelper.setPushToken("token-1");
        assertEquals("token-1", PreferencesHelper.getPushToken());

        // The key mixes zero, a negative byte and 127, so the round trip must keep every byte
        // value, including its sign; user u2 has no key and reads null.
        byte[] key = {0, 1, -2, 127, 64};
        PreferencesHelper.setPlayerKey("u1", key);
        assertArrayEquals(key, PreferencesHelper.getPlayerKey("u1"));
        assertNull(PreferencesHelper.getPlayerKey("u2"));

        // The device id is made once and then kept.
        String deviceId = PreferencesHelper.getDeviceId();
        // The generated id is 36 lowercase hex digits and hyphens, the length of a textual UUID,
        // and the same id comes back on the next call.
        assertTrue(deviceId.matches("[0-9a-f-]{36}"));
        assertEquals(deviceId, PreferencesHelper.getDeviceId());
        // Setting an empty id returns false and leaves the existing id in place.
        assertFalse(PreferencesHelper.setDeviceId(""));
        assertEquals(deviceId, PreferencesHelper.getDeviceId());
    }

    @Test
    public void dataCentresToggleBetweenUsAndEuAndEventsKeepTheirOwn() {
        // A toggle from us gives eu, and HostProviderManager reports eu as well; a second toggle
        // gives us again.
        PreferencesHelper.setSelectedAppDataCenter("us");
        PreferencesHelper.toggleDataCenter();
        assertEquals("eu", PreferencesHelper.getSelectedAppDataCenter());
        assertEquals("eu", HostProviderManager.getCurrentDataCenter());
        PreferencesHelper.toggleDataCenter();
        assertEquals("us", PreferencesHelper.getSelectedAppDataCenter());

        // Only us and eu are toggled.
        PreferencesHelper.setSelectedAppDataCenter("ap");
        // A data center other than us or eu stays as it is.
        PreferencesHelper.toggleDataCenter();
        assertEquals("ap", PreferencesHelper.getSelectedAppDataCenter());

        PreferencesHelper.setEventDataCenter("e1", "eu");
        assertEquals("eu", PreferencesHelper.getEventDataCenter("e1"));
        // An empty event id falls back to the app-wide selection, which is still 'ap'.
        assertEquals("ap", PreferencesHelper.getEventDataCenter(""));
    }

    @Test
    public void gamePlayerSettingsAreKeptOnlyWhileTheGameIsOn() {
        // Overrides are enabled so the game flag can be turned off; a write made while it is off
        // is not kept.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("game", false);
        try {
            PreferencesHelper.setPlayerSettingsUpdated("e1", true);
            assertFalse(PreferencesHelper.havePlayerSettingsBeenUpdated("e1"));

            DebugApplicationSettings.overrideFeatureFlag("game", true);
            PreferencesHelper.setPlayerSettingsUpdated("e1", true);
            assertTrue(PreferencesHelper.havePlayerSettingsBeenUpdated("e1"));
            assertFalse(PreferencesHelper.havePlayerSettingsBeenUpdated("e2"));
        } finally {
            // The finally block restores the configured game flag and turns overrides off, so
            // later tests see the app's own configuration.
            DebugApplicationSettings.overrideFeatureFlag("game", ApplicationSettings.isConfiguredFeatureEnabled("game"));
            DebugApplicationSettings.setOverrideFlags(false);
        }
    }
}
