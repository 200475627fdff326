/*
 * A dialog that lets the user pick a reminder interval for one schedule item. Its title shows the
 * lead time of the current reminder, if any. The caller sets the remindable before showing the
 * dialog, and it is saved and restored across recreation. Picking a row hands the index to
 * ReminderManager on a background thread, and a failure is shown as a toast on the main thread.
 * The start and stop lifecycle calls are also reported to ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.Executor;

@Instrumented
public class SessionDetailReminderDialogFrag extends DialogFragment implements TraceFieldInterface {
    /**
     * Set through setRemindable before showing, or restored from the saved state; it is read both
     * when building the title and in the background task.
     */
    IRemindable remindable;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Strings to go in the dialog
        final String[] options = getResources().getStringArray(R.array.reminder_intervals);

        // After recreation the remindable comes only from the saved state, because fields set by
        // the caller are lost.
        if (savedInstanceState != null) {
            remindable = (IRemindable) savedInstanceState.getParcelable("REMINDABLE");
        }
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(getText(R.string.reminder_set_reminder))
                .append(" - ");

        if (reminder != null) {
            // Only leads of 60, 30, 15 or 5 minutes add a suffix; any other value leaves the title
            // ending in " - ".
            int diff = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
            String reminderTime;
            if (diff == 60) {
                reminderTime = getString(R.string.reminder_1_hour_before);
                titleBuilder.append(reminderTime);
            } else if (diff == 30) {
                reminderTime = getString(R.string.reminder_30_minutes_before);
                titleBuilder.append(reminderTime);
            } else if (diff == 15) {
                reminderTime = getString(R.string.reminder_15_minutes_before);
                titleBuilder.append(reminderTime);
            } else if (diff == 5) {
                reminderTime = getString(R.string.reminder_5_minutes_before);
                titleBuilder.append(reminderTime);
            }
        } else {
            // With no reminder, the first interval label, the removal row, is used as the suffix.
            titleBuilder.append(getResources().getStringArray(R.array.reminder_intervals)[0]);
        }

        // Use the Builder class for convenient dialog construction
        final SessionDetailReminderDialogFrag dialogFragment = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleBuilder.toString())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Taken on the main thread before the task runs; it may be null once the
                        // fragment is detached, which the toast helper allows.
                        final Context context = dialogFragment.getActivity();
                        // Apply the selected reminder interval off the UI thread
                        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                // The Context constructor sets the action strings that building
                                // the alarm intent needs. No analytics context is passed.
                                return new ReminderManager(ApplicationDelegate.getContext())
                                        .dialogSelectedOptionAtIndexWithRemindable(
                                                params[0],
                                                dialogFragment.remindable,
                                                null);
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                // A null or false result both show the failure toast; success
                                // shows nothing.
                                if (success == null || !success) {
                                    showFailureToastInContext(context);
                                }
                            }
                        };
                        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                        Integer[] params = {index};
                        // Runs on the shared thread pool, so a new selection does not wait behind
                        // other serial AsyncTasks.
                        AsyncTaskInstrumentation.executeOnExecutor(task, executor, params);
                    }
                })
                .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogFragment.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setRemindable(IRemindable remindable) {
        this.remindable = remindable;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // putParcelable accepts the remindable, so IRemindable is Parcelable, which allows the
        // cast on restore.
        savedInstanceState.putParcelable("REMINDABLE", remindable);
    }

    /**
     * Static and null-tolerant, so the task's callback can call it after the activity is gone.
     */
    static void showFailureToastInContext(Context context) {
        if (context == null) {
            return;
        }

        Toast.makeText(context, R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();

        ApplicationStateMonitor.getInstance().activityStarted();
    }

    /**
     * Matches onStart by telling ApplicationStateMonitor that the activity stopped.
     */
    @Override public void onStop() { super.onStop(); ApplicationStateMonitor.getInstance().activityStopped(); } 

    /**
     * Left empty; TraceFieldInterface requires this method.
     */
    public void _nr_setTrace(com.newrelic.agent.android.tracing.Trace trace) {}
}
