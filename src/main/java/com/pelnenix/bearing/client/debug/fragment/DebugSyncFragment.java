package com.pelnenix.bearing.client.debug.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;

import java.util.concurrent.Executor;

/**
 * The sync tool (nx://debugSync): runs one kind of sync chosen in the spinner (aggregate,
 * attendee or user aggregate; RunSyncClickListener maps the position) and shows when each kind of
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
        view.findViewById(R.id.debug_sync_run_button).setOnClickListener(new RunSyncClickListener(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Here rather than in onCreateView, because getView is still null until onCreateView
        // returns.
        showSyncTimestamps();
    }

    /** Shows a line about the sync run (running, finished, failed). */
    void showSyncStatus(String status) {
        // getView is null once the view is gone, as when a sync ends after the screen closes; the
        // status is then dropped.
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
            // toString(2) indents the JSON by two spaces for reading.
            timestamps.setText(CalabashHelper.getInstance(CCSyncTimeStampStore.getInstance()).getSyncTimestamps().toString(2));
        } catch (JSONException e) {
            // A JSON error is shown in place of the times.
            timestamps.setText(e.getMessage());
        }
    }

    static class RunSyncClickListener
      implements View.OnClickListener
    {
      /**
       * The fragment whose view the click reads and the sync task reports to.
       */
      final DebugSyncFragment fragment;

      RunSyncClickListener(DebugSyncFragment fragment) {
        this.fragment = fragment;
      }
  
      public void onClick(View view)
      {
        // Reads the spinner from the fragment's current view, so this assumes the view still exists
        // when the click arrives.
        Spinner spinner = (Spinner)this.fragment.getView().findViewById(R.id.sync_type_spinner);
        // The order here must match the spinner's entries: the selected position indexes straight into
        // this array.
        CharSequence syncTypes[] = { CalabashHelper.SYNC_AGGREGATE, CalabashHelper.SYNC_ATTENDEE, CalabashHelper.SYNC_USER_AGGREGATE };
        int i = spinner.getSelectedItemPosition();
        String syncType;
        // A position outside the array, including the -1 returned when nothing is selected, yields no
        // sync type and nothing runs.
        if (i < syncTypes.length) {
          syncType = syncTypes[i].toString();
        } else {
          syncType = null;
        }
        if (!TextUtils.isEmpty(syncType)) {
          // The task reaches the fragment through this listener.
          AsyncTask task = new SyncTask(this, syncType);
          Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
          Void[] params = new Void[0];
          // Routes the task through the New Relic wrapper so it is traced; the direct call is only
          // reached if the task were not an AsyncTask.
          if (!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, params);
            return;
          }
          AsyncTaskInstrumentation.executeOnExecutor(task, executor, params);
        }
      }
    }

    /**
     * Runs the sync the debug sync screen's button chose (RunSyncClickListener) in the background, then
     * shows how it ended and the new sync times on that screen, if it is still shown.
     */
    static class SyncTask extends AsyncTask<Void, Void, Exception> {

        final RunSyncClickListener listener;
        final String syncType;

        SyncTask(RunSyncClickListener listener, String syncType) {
            this.listener = listener;
            this.syncType = syncType;
        }

        @Override
        protected void onPreExecute() {
            DebugSyncFragment fragment = listener.fragment;
            // The task can outlive the screen, so nothing is shown once the fragment is detached.
            if (fragment.isAdded()) {
                fragment.showSyncStatus(fragment.getString(R.string.debug_sync_running, syncType));
            }
        }

        /** The exception that ended the sync, or null when it finished. */
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Runs the whole sync on this background thread and returns only when it ends.
                CalabashHelper.getSyncTask(syncType).sync();
                return null;
            } catch (InterruptedException | RuntimeException e) {
                // An error answer from the server ends a down sync with a RuntimeException.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception failure) {
            DebugSyncFragment fragment = listener.fragment;
            if (fragment.isAdded()) {
                fragment.showSyncStatus(failure == null
                        ? fragment.getString(R.string.debug_sync_finished, syncType)
                        : fragment.getString(R.string.debug_sync_failed, syncType, String.valueOf(failure.getMessage())));
                fragment.showSyncTimestamps();
            }
        }
    }
}
