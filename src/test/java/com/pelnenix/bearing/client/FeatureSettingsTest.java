/*
 * Checks how a feature's on/off state is decided: whole-name matching against the build's list,
 * debug overrides that count only while override mode is on and only for names in
 * debugFeatureNames, and screenshot mode, which forces the game and the version checker off.
 * Overrides and override mode are process-wide state, so the @After method writes every listed
 * feature back to its configured value and turns override mode off before the next test. Tests
 * that set screenshot mode on also switch it off again before they end.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.receiver.ScreenshotReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which features are on: the build's list, the debug overrides while override mode is on, and
 * screenshot mode, which turns the game and the version checker off whatever else says.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureSettingsTest {

    /** The overrides live in statics: put them back to the configured values. */
    @After
    public void resetOverrides() {
        // The configured value is the reset target, so the next test sees overrides equal to the
        // build list, not what this test set.
        for (String name : DebugApplicationSettings.debugFeatureNames) {
            DebugApplicationSettings.overrideFeatureFlag(name, ApplicationSettings.isConfiguredFeatureEnabled(name));
        }
        // Done last: while override mode is off, stored overrides are ignored, as the second test
        // shows.
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void theBuildListMatchesTrimmedNamesWithoutRegardToCase() {
        // Both sides are trimmed and compared without case, so "Game" matches " game ". "game"
        // fails against "games" because the whole name must match. A null list matches nothing.
        assertTrue(ApplicationSettings.isFeatureEnabled("Game", new String[]{"live_qa", " game "}));
        assertFalse(ApplicationSettings.isFeatureEnabled("game", new String[]{"games"}));
        assertFalse(ApplicationSettings.isFeatureEnabled("game", null));

        // The one-argument form reads the build's own list. In this configuration version_checker
        // is on and diagnostic_tool is off.
        assertTrue(ApplicationSettings.isConfiguredFeatureEnabled("version_checker"));
        assertFalse(ApplicationSettings.isConfiguredFeatureEnabled("diagnostic_tool"));
    }

    @Test
    public void overridesDecideOnlyInOverrideModeAndOnlyForListedFeatures() {
        // These overrides are recorded while override mode is still off, so the two checks below
        // still follow the build list.
        DebugApplicationSettings.overrideFeatureFlag("diagnostic_tool", true);
        DebugApplicationSettings.overrideFeatureFlag("version_checker", false);
        DebugApplicationSettings.overrideFeatureFlag("not_a_debug_feature", true);
        assertFalse(ApplicationSettings.isFeatureEnabled("diagnostic_tool"));
        assertTrue(ApplicationSettings.isFeatureEnabled("version_checker"));

        DebugApplicationSettings.setOverrideFlags(true);
        assertTrue(ApplicationSettings.isFeatureEnabled("diagnostic_tool"));
        assertFalse(ApplicationSettings.isFeatureEnabled("version_checker"));
        // A name outside debugFeatureNames is never overridden, so it stays off although true was
        // set for it.
        assertFalse(ApplicationSettings.isFeatureEnabled("not_a_debug_feature"));
        // A listed feature nobody set keeps its configured value.
        assertTrue(ApplicationSettings.isFeatureEnabled("login_update"));
        assertFalse(ApplicationSettings.isFeatureEnabled("session_rules"));
    }

    @Test
    public void screenshotModeTurnsOffTheGameAndVersionCheckerEvenWhenOverridden() {
        DebugApplicationSettings.setOverrideFlags(true);
        // The game is forced on by an override, so only screenshot mode can turn it off below.
        DebugApplicationSettings.overrideFeatureFlag("game", true);
        PreferencesHelper.setIsScreenshotMode(true);

        // Screenshot mode beats the override. login_update is not covered by that rule and keeps
        // its configured value.
        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
        assertFalse(ApplicationSettings.isFeatureEnabled("version_checker"));
        assertTrue(ApplicationSettings.isFeatureEnabled("login_update"));

        // Switching screenshot mode off lets the override and the configured value apply again. It
        // also leaves the preference off for later tests.
        PreferencesHelper.setIsScreenshotMode(false);
        assertTrue(ApplicationSettings.isFeatureEnabled("game"));
        assertTrue(ApplicationSettings.isFeatureEnabled("version_checker"));
    }

    @Test
    public void aBroadcastWithoutAnAddressOnlySwitchesScreenshotModeOff() {
        PreferencesHelper.setIsScreenshotMode(true);

        // The intent carries only the screenshot_mode extra, set to false, and no data; the
        // receiver still has to apply the switch-off.
        new ScreenshotReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("screenshot_mode", false));

        assertFalse(PreferencesHelper.getIsScreenshotMode());
    }

    @Test
    public void savedOverridesAreTheValuesReadAtTheNextStart() {
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("session_rules", true);
        // save() writes the override-mode switch and every listed feature's value, including
        // features never overridden, such as login_update.
        DebugApplicationSettings.save();

        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion: true is read with default false, and diagnostic_tool's false is
        // read with default true.
        assertTrue(DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("overrideFlags", false));
        assertTrue(DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("session_rules", false));
        assertTrue(DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("login_update", false));
        assertFalse(DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("diagnostic_tool", true));
    }
}
