package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Positive-button handler: records the removal in analytics, then starts the deletion in the
 * background.
 */
class EventDeletionConfirmDialog$1
  implements DialogInterface.OnClickListener
{
  final EventDeletionConfirmDialog dialog;

  EventDeletionConfirmDialog$1(EventDeletionConfirmDialog dialog) {
    this.dialog = dialog;
  }

  public void onClick(DialogInterface dialogInterface, int which)
  {
    // The analytics event is logged before the task starts, so it is recorded even if the deletion
    // later fails.
    AnalyticsEngine.logEventDirectoryMetrics(TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST, TrackedActionType.EVENT_REMOVED, this.dialog.lightWeightEvent.getOid());
    EventDeletionConfirmDialog$1$1 task = new EventDeletionConfirmDialog$1$1(this);
    Void[] params = new Void[0];
    // Runs through the New Relic wrapper so it is traced; the task is always an AsyncTask, so the
    // direct branch is never taken.
    if (!(task instanceof AsyncTask)) {
      task.execute(params);
      return;
    }
    AsyncTaskInstrumentation.execute((AsyncTask) task, params);
  }
}
