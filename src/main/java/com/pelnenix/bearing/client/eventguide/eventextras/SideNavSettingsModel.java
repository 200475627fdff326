/*
 * A list of settings menu entries rebuilt by reload from sign-in state, the selected event's
 * features, an app feature flag and the game state. The constructor calls reload, so the list is
 * filled as soon as it is built.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GameState;

import java.util.ArrayList;

/**
 * Provides model support to populate labels in the {@link Menu} concerning setting options.
 */
public class SideNavSettingsModel extends ArrayList<SideNavSettingsModel.SideNavSetting> {
    /**
     * Adds the diagnostic tools entry in both signed-in and signed-out lists.
     */
    private boolean revealDiagnosticTool;

    public SideNavSettingsModel(boolean revealDiagnosticTool) {
        this.revealDiagnosticTool = revealDiagnosticTool;
        this.reload();
    }

    public void reload() {
        // Clearing first keeps repeated reloads from adding duplicates.
        this.clear();
        Event event = Event.getSelectedEvent();
        GameState gameState = new GameState();
        // Signed out gives log in, then diagnostics if revealed, then settings only when the game
        // is enabled.
        if (!AuthenticationHelper.isAuthenticated()) {
            this.add(new SideNavSetting(R.id.action_signin, R.string.settings_menu_log_in));
            if (getRevealDiagnosticTool()) {
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, R.string.settings_menu_diagnostic_tools));
            }
            // Returning early leaves out the settings entry, which otherwise always comes last.
            if (!gameState.isGameEnabled()) {
                return;
            }
            this.add(new SideNavSetting(R.id.action_settings, R.string.settings_menu_settings));
        } else {
            // User is authenticated
            if (event != null && event.featureEnabled(Event.Feature.LEAD_SCANNING)) {
                this.add(new SideNavSetting(R.id.action_my_badge, R.string.settings_menu_my_badge));
            }
            this.add(new SideNavSetting(R.id.action_profile_setting, R.string.settings_menu_edit_profile));
            // The separate photo entry appears only while the "attendee_profile" flag is off.
            if (!ApplicationSettings.isFeatureEnabled("attendee_profile")) {
                this.add(new SideNavSetting(R.id.action_edit_profile_photo, R.string.settings_menu_edit_profile_photo));
            }
            this.add(new SideNavSetting(R.id.action_signout, R.string.settings_menu_log_out));
            if (getRevealDiagnosticTool()) {
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, R.string.settings_menu_diagnostic_tools));
            }
            if (!gameState.isGameEnabled()) {
                return;
            }
            this.add(new SideNavSetting(R.id.action_settings, R.string.settings_menu_settings));
        }
    }

    /**
     * Changing the flag does not rebuild the list; reload must be called afterwards.
     */
    protected void setRevealDiagnosticTool(boolean revealDiagnosticTool) {
        this.revealDiagnosticTool = revealDiagnosticTool;
    }

    protected boolean getRevealDiagnosticTool() {
        return this.revealDiagnosticTool ? true : false;
    }

    public static class SideNavSetting {
        private String title;
        private int action;

        public SideNavSetting(int action, int titleRes) {
            this.action = action;
            // The title is resolved once from the application context's resources and kept as
            // text.
            this.title = ApplicationDelegate.getContext().getResources().getString(titleRes);
        }

        public int getAction() {
            return action;
        }

        public String getTitle() {
            return title;
        }
    }
}
