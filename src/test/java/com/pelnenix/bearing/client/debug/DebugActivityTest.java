package com.pelnenix.bearing.client.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.debug.fragment.DebugFeatureFlagsFragment;
import com.pelnenix.bearing.client.debug.fragment.DiagnosticFragment;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GameState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug screen opens the tool its link names, and the tools do what they say. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private static DebugActivity open(String host) {
        // As the manifest declares it: the screens bring their own toolbar.
        ActivityInfo info = new ActivityInfo();
        info.name = DebugActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.theme = android.R.style.Theme_Material_Light_NoActionBar;
        // Registering the ActivityInfo with the package manager makes the built activity use that
        // theme, as the manifest would.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://" + host));
        // Not made visible: the toolbar's menu (the screen framework's) is not what is tested here.
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, intent).create().start().resume().get();
        // The tool fragment is added while the activity is created; running pending transactions
        // attaches it before shown() looks it up.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    private static Fragment shown(DebugActivity activity) {
        // Every tool is added under this one tag, so it finds whichever tool the link's host
        // chose, or null.
        return activity.getSupportFragmentManager().findFragmentByTag("debug_fragment_tag");
    }

    @After
    public void resetOverrides() {
        DebugApplicationSettings.overrideFeatureFlag("game", ApplicationSettings.isConfiguredFeatureEnabled("game"));
        DebugApplicationSettings.setOverrideFlags(false);
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void diagnosticToolsOpenTheToolOfARow() {
        DebugActivity activity = open("debug");
        assertTrue(shown(activity) instanceof DiagnosticFragment);
        ListView list = (ListView) shown(activity).getView().findViewById(R.id.diagnostic_tools_list);

        int syncRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DiagnosticToolsListModel.DiagnosticToolsListItem item = (DiagnosticToolsListModel.DiagnosticToolsListItem) list.getAdapter().getItem(i);
            if ("nx://debugSync".equals(item.getNxUrl())) {
                syncRow = i;
            }
        }
        list.performItemClick(null, syncRow, syncRow);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("bearing://debugSync"), started.getData());
    }

    @Test
    public void featureFlagSwitchesSetTheFeaturesOnlyInOverrideMode() {
        DebugActivity activity = open("debugFeatureFlags");
        View view = shown(activity).getView();
        assertTrue(shown(activity) instanceof DebugFeatureFlagsFragment);
        LinearLayout flags = (LinearLayout) view.findViewById(R.id.debug_feature_flags_list);
        // The switches are laid out in debugFeatureNames order, so the list index of "game" finds
        // its switch.
        Switch game = (Switch) flags.getChildAt(DebugApplicationSettings.debugFeatureNames.indexOf("game"));
        // While override mode is off, the feature switches cannot be changed.
        assertFalse(game.isEnabled());

        ((Switch) view.findViewById(R.id.debug_feature_flags_override)).setChecked(true);
        // Checking the override switch turns override mode on and enables the feature switches.
        assertTrue(game.isEnabled());
        game.setChecked(true);
        // The switch writes an override, which counts now that override mode is on.
        assertTrue(ApplicationSettings.isFeatureEnabled("game"));
    }

    @Test
    public void theGameToolAndTheGameStayOffWithoutTheAppsGameFeature() throws Exception {
        // Without the app's feature the game tables are never made, whatever the event's features say.
        DebugApplicationSettings.setOverrideFlags(true);
        // The app's game feature is forced off while the event's own features list the game, so
        // the two disagree.
        DebugApplicationSettings.overrideFeatureFlag("game", false);
        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", "evt-game").put("features", new JSONArray().put("game"))));

        Switch enabled = (Switch) shown(open("debugGame")).getView().findViewById(R.id.debug_game_enabled);
        // The tool's enable switch is disabled, so the game cannot be turned on from the debug
        // screen either.
        assertFalse(enabled.isEnabled());
        // GameState follows the app feature, not the event's list.
        assertFalse(new GameState().isGameEnabled());
    }

    @Test
    public void anUnknownHostShowsNoTool() {
        // An unknown host adds no fragment, so nothing is found under the tag.
        assertNull(shown(open("debugNothing")));
    }
}
