/*
 * Asks the user to confirm removing an event and, on OK, removes it in the background. newInstance
 * parcels the event into the arguments, and onCreateDialog restores it into a field before any
 * button exists. ConfirmClickListener logs an analytics action and starts DeleteEventTask, which
 * removes the event by its oid and then passes the same event to the deletion listener. Callers
 * attach listeners through the setters. They are plain fields, so a recreated fragment has none
 * until they are set again.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class EventDeletionConfirmDialog
  extends DialogFragment
  implements TraceFieldInterface
{
  public static final String TAG = "EventDeletionConfirmDialog";
  /**
   * Set in onCreateDialog. The click listener and the background task read it afterwards.
   */
  LightWeightEvent lightWeightEvent;
  OnDeletedListener onDeletedListener;
  OnDismissedListener onDismissedListener;
  
  private DialogInterface.OnClickListener getOnClickListener()
  {
    return new ConfirmClickListener(this);
  }
  
  public static EventDeletionConfirmDialog newInstance(LightWeightEvent event)
  {
    EventDeletionConfirmDialog dialog = new EventDeletionConfirmDialog();
    Bundle arguments = new Bundle();
    arguments.putParcelable("lightWeightEvent", event);
    dialog.setArguments(arguments);
    return dialog;
  }
  
  /**
   * Runs after the base class handles dismissal, whether from OK, Cancel or a back press, so this
   * listener cannot tell whether a deletion started.
   */
  public void onDismiss(DialogInterface dialogInterface)
  {
    super.onDismiss(dialogInterface);
    if (this.onDismissedListener != null) {
      this.onDismissedListener.onDialogDismissed();
    }
  }
  
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    this.lightWeightEvent = ((LightWeightEvent)getArguments().getParcelable("lightWeightEvent"));
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setPositiveButton(R.string.universal_ok, getOnClickListener());
    // A null listener leaves Cancel with only the default dismissal.
    builder.setNegativeButton(R.string.universal_cancel, null);
    builder.setTitle(R.string.universal_are_you_sure);
    builder.setMessage(R.string.directory_event_deletion_dialog_message);
    return builder.create();
  }
  
  public void onStart()
  {
    super.onStart();
    ApplicationStateMonitor.getInstance().activityStarted();
  }
  
  public void onStop()
  {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }
  
  public void setOnDeletedListener(OnDeletedListener onDeletedListener)
  {
    this.onDeletedListener = onDeletedListener;
  }
  
  public void setOnDismissedListener(OnDismissedListener onDismissedListener)
  {
    this.onDismissedListener = onDismissedListener;
  }

  public void _nr_setTrace(Trace trace) {}
  
  /**
   * Holds the dialog so that the task can still reach its event and listeners after the click.
   */
  static class ConfirmClickListener
    implements DialogInterface.OnClickListener
  {
    final EventDeletionConfirmDialog dialog;

    ConfirmClickListener(EventDeletionConfirmDialog dialog) {
      this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int which)
    {
      // The action is logged before the background work starts, keyed by the event's oid.
      AnalyticsEngine.logEventDirectoryMetrics(TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST, TrackedActionType.EVENT_REMOVED, this.dialog.lightWeightEvent.getOid());
      DeleteEventTask task = new DeleteEventTask(this);
      Void[] params = new Void[0];
      if (!(task instanceof AsyncTask)) {
        task.execute(params);
        return;
      }
      // Runs the task through the monitoring library's wrapper. The argument array is empty
      // because the task takes no input.
      AsyncTaskInstrumentation.execute(task, params);
    }
  }
  
  /**
   * The deletion the confirmed dialog starts: removes the event from the device in the background,
   * then tells the dialog's listener which event is gone.
   */
  static class DeleteEventTask
    extends AsyncTask<Void, Void, Void>
  {
    final ConfirmClickListener listener;

    DeleteEventTask(ConfirmClickListener listener) {
      this.listener = listener;
    }

    /**
     * Runs off the main thread. Only the oid is passed on, and the result is always null.
     */
    protected Void doInBackground(Void... params)
    {
      new EventRemovalTask(this.listener.dialog.lightWeightEvent.getOid()).removeEvent();
      return null;
    }

    /**
     * Called on the main thread once removal returns, so the listener may update the UI. It
     * receives the event held by the dialog.
     */
    protected void onPostExecute(Void result)
    {
      EventDeletionConfirmDialog dialog = this.listener.dialog;
      if (dialog.onDeletedListener != null) {
        dialog.onDeletedListener.onEventDeleted(dialog.lightWeightEvent);
      }
    }
  }
  
  public static abstract interface OnDeletedListener
  {
    public abstract void onEventDeleted(LightWeightEvent event);
  }
  
  public static abstract interface OnDismissedListener
  {
    public abstract void onDialogDismissed();
  }
}
