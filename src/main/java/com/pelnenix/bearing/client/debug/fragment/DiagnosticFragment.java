package com.pelnenix.bearing.client.debug.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListAdapter;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CrashReporter;

/**
 * The diagnostic tools screen (nx://debug): app and event info, and the admin and debug tools the
 * user's rights and the build's environment allow. A row with an nx url opens that tool; the rows
 * without one (big sync, crash report, crash the app) act here.
 */
public class DiagnosticFragment extends Fragment implements AdapterView.OnItemClickListener {

    private DiagnosticToolsListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_diagnostic_fragment, container, false);
        // The rows depend on the user's app-level admin rights and the build's environment string,
        // so they are fixed when the view is created.
        DiagnosticToolsListModel model = new DiagnosticToolsListModel(inflater.getContext(),
                User.getInstance().isAdminAtAppLevel(), getString(R.string.cc_environment));
        adapter = new DiagnosticToolsListAdapter(inflater.getContext(), model);
        ListView list = (ListView) view.findViewById(R.id.diagnostic_tools_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without an nx url are told apart by their title, so each title must equal its
        // string resource exactly. Renaming the resource changes both the row and this check.
        DiagnosticToolsListModel.DiagnosticToolsListItem item = adapter.getItem(position);
        String title = item.getTitle();
        // An nx url takes precedence over the title checks below.
        if (item.getNxUrl() != null) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), item.getNxUrl()));
        } else if (getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)) {
            requestBigSync();
        } else if (getString(R.string.diagnostic_tools_app_info_send_crash_report).equals(title)) {
            sendCrashReport();
        } else if (getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)) {
            // This is thrown on the main thread on purpose, so the app really crashes and a crash
            // report gets written.
            throw new RuntimeException(getString(R.string.debug_crash_requested));
        }
    }

    /**
     * Hands the selected event's full database url to the sync handler, as a down sync does when
     * the server asks for a big sync (what = 1); the big sync row stays disabled while it runs.
     */
    private void requestBigSync() {
        Event event = Event.getSelectedEvent();
        // A big sync needs the event's database url, so without a selected event nothing is sent.
        if (event == null || TextUtils.isEmpty(event.getDatabaseUrl())) {
            Toast.makeText(getActivity(), R.string.debug_no_event_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // what = 1 is the down sync's big-sync request. The bundle keys below must match the ones
        // the sync handler reads.
        Message message = Message.obtain(SynchronizationClient.getInstance().getSyncHandler(), 1);
        message.getData().putString("big_sync_url", event.getDatabaseUrl());
        message.getData().putLong("lastDownSyncUTC", System.currentTimeMillis());
        message.sendToTarget();
        Toast.makeText(getActivity(), R.string.debug_big_sync_requested, Toast.LENGTH_SHORT).show();
        // Redraws the list so the big sync row shows as disabled while the sync runs.
        adapter.notifyDataSetChanged();
    }

    /** Offers the last crash report to any app that sends text (mail, chat...). */
    private void sendCrashReport() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.debug_crash_report_subject));
        send.putExtra(Intent.EXTRA_TEXT, CrashReporter.getInstance().readCrashReport());
        startActivity(Intent.createChooser(send, getString(R.string.diagnostic_tools_app_info_send_crash_report)));
    }
}
