package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class EventDeletionConfirmDialog
  extends DialogFragment
  implements TraceFieldInterface
{
  public static final String TAG = "EventDeletionConfirmDialog";
  /**
   * Set in onCreateDialog from the arguments; the click handler reads it, so it is null before the
   * dialog is created.
   */
  LightWeightEvent lightWeightEvent;
  /**
   * Set through the setter, not the arguments, so after the fragment is recreated both listeners
   * are null until set again.
   */
  OnDeletedListener onDeletedListener;
  OnDismissedListener onDismissedListener;
  
  private DialogInterface.OnClickListener getOnClickListener()
  {
    return new EventDeletionConfirmDialog$1(this);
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
   * Fires for every dismissal, whether confirm, cancel or back.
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
    // Cancel has no handler; it only dismisses, which still reaches onDismiss.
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
  
  public static abstract interface OnDeletedListener
  {
    public abstract void onEventDeleted(LightWeightEvent event);
  }
  
  public static abstract interface OnDismissedListener
  {
    public abstract void onDialogDismissed();
  }
}
