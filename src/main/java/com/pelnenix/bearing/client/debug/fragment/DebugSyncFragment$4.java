package com.pelnenix.bearing.client.debug.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Spinner;

import com.pelnenix.bearing.R;
import com.pelnenix.util.testing.CalabashHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

class DebugSyncFragment$4
  implements View.OnClickListener
{
  final DebugSyncFragment fragment;

  DebugSyncFragment$4(DebugSyncFragment fragment) {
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
      AsyncTask task = new DebugSyncFragment$4$1(this, syncType);
      Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
      Void[] params = new Void[0];
      // Routes the task through the New Relic wrapper so it is traced; the direct call is only
      // reached if the task were not an AsyncTask.
      if (!(task instanceof AsyncTask)) {
        task.executeOnExecutor(executor, params);
        return;
      }
      AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
    }
  }
}
