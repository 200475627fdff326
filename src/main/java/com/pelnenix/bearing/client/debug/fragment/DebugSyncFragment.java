package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;

import org.json.JSONException;

/**
 * The sync tool (nx://debugSync): runs one kind of sync chosen in the spinner (aggregate,
 * attendee or user aggregate; DebugSyncFragment$4 maps the position) and shows when each kind of
 * sync last finished, as CalabashHelper reports it to integration tests.
 */
public class DebugSyncFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_sync_fragment, container, false);
        Spinner spinner = (Spinner) view.findViewById(R.id.sync_type_spinner);
        ArrayAdapter<CharSequence> syncTypes = ArrayAdapter.createFromResource(inflater.getContext(),
                R.array.debug_sync_types, android.R.layout.simple_spinner_item);
        syncTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(syncTypes);
        view.findViewById(R.id.debug_sync_run_button).setOnClickListener(new DebugSyncFragment$4(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showSyncTimestamps();
    }

    /** Shows a line about the sync run (running, finished, failed). */
    void showSyncStatus(String status) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.debug_sync_status)).setText(status);
        }
    }

    /** Shows the current time and the time each kind of sync last finished. */
    void showSyncTimestamps() {
        if (getView() == null) {
            return;
        }
        TextView timestamps = (TextView) getView().findViewById(R.id.debug_sync_timestamps);
        try {
            timestamps.setText(CalabashHelper.getInstance(CCSyncTimeStampStore.getInstance()).getSyncTimestamps().toString(2));
        } catch (JSONException e) {
            timestamps.setText(e.getMessage());
        }
    }
}
