/*
 * Shows the selected event's game feature and reads and writes the enabled column of its game_info
 * row through GameContentProvider. It returns early with the switch disabled when no event is
 * selected or the app's game feature is off, so the provider is queried only when the game tables
 * can exist. The event oid is captured once, so a switch change updates the event that was
 * selected when the view was made.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;

/**
 * The game settings tool (nx://debugGame): shows whether the selected event has the game feature
 * and turns its game on or off (the "enabled" column of its game_info row, which GameState reads).
 */
public class DebugGameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_game_fragment, container, false);
        TextView status = (TextView) view.findViewById(R.id.debug_game_status);
        Switch enabled = (Switch) view.findViewById(R.id.debug_game_enabled);

        final String eventOid = Event.getSelectedEventOid();
        // With no selected event there is no game_info row to read or write, so the switch is
        // disabled and nothing is queried.
        if (eventOid == null) {
            status.setText(R.string.debug_no_event_selected);
            enabled.setEnabled(false);
            return view;
        }
        // The event's own GAME feature is only shown here. It does not gate the switch, which
        // depends on the app-level flag below.
        status.setText(getString(R.string.debug_game_feature,
                getString(Event.isFeatureEnabled(Event.Feature.GAME) ? R.string.debug_on : R.string.debug_off)));
        // Without the app's game feature there are no game tables (GameDatabaseHelper.onCreate).
        if (!ApplicationSettings.isFeatureEnabled("game")) {
            enabled.setEnabled(false);
            return view;
        }
        enabled.setChecked(isGameEnabled(eventOid));
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                ContentValues values = new ContentValues();
                // Stored as 1 or 0, matching isGameEnabled, which reads any non-zero value as on.
                // The update touches only the row whose event_oid matches; when there is no such
                // row, nothing changes.
                values.put("enabled", isChecked ? 1 : 0);
                button.getContext().getContentResolver().update(GameContentProvider.getUri("game_info"), values,
                        "event_oid = ?", new String[]{eventOid});
            }
        });
        return view;
    }

    /**
     * True only when the query returns a cursor whose first row has a non-zero enabled value. A
     * null cursor or no row for the event counts as off, and the cursor is closed in finally even
     * when reading throws.
     */
    private boolean isGameEnabled(String eventOid) {
        Cursor cursor = getActivity().getContentResolver().query(GameContentProvider.getUri("game_info"),
                new String[]{"enabled"}, "event_oid = ?", new String[]{eventOid}, null);
        try {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
