/*
 * Drives the appointment detail page through data-binding observables. loadData builds the
 * Appointment on a background thread with AppointmentDataModel, and restoreState takes one from a
 * saved Bundle instead. Either way a callback is attached to the appointment's state. A state
 * change in the UI then updates the user's own attendee row and is sent on through
 * MyScheduleHandler. deleteAppointment removes the schedule item; on success it broadcasts the oid
 * and closes the activity.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.Intent;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * The viewmodel that manages the entire appointment page
 */
public class AppointmentViewModel {

    String TAG = AppointmentViewModel.class.getSimpleName();
    final String oid;
    final AppointmentDataModel dataModel;
    /**
     * Null until loading finishes or state is restored; views observe it.
     */
    public ObservableField<Appointment> appointment = new ObservableField<>();
    public ObservableBoolean dataLoading = new ObservableBoolean(false);

    private MyScheduleHandler handler = new MyScheduleHandler();

    public AppointmentViewModel(String appointmentOid, AppointmentDataModel dataModel) {
        this.oid = appointmentOid;
        this.dataModel = dataModel;
    }

    /**
     * Each change of the appointment's state goes to updateAppointmentState, which sets the same
     * value again. ObservableField only notifies when the value changes, so this does not recurse.
     */
    final Observable.OnPropertyChangedCallback getAppointmentStateChangedCallback() {
        return new Observable.OnPropertyChangedCallback() {

            @Override
            public void onPropertyChanged(Observable observable, int property) {
                updateAppointmentState(appointment.get().appointmentState.get());
            }
        };
    }

    public void loadData(final boolean force) {
        // Skips the reload when data is already present unless forced. A forced load first clears
        // the current appointment so that views show the loading state.
        if (appointment.get() == null || force) {
            new AsyncTask<Void, Void, Appointment>() {
                @Override
                protected void onPreExecute() {
                    appointment.set(null);
                    dataLoading.set(true);
                }

                @Override
                protected Appointment doInBackground(Void... params) {
                    return dataModel.createAppointment(oid);
                }

                @Override
                protected void onPostExecute(Appointment data) {
                    appointment.set(data);
                    dataLoading.set(false);
                    // createAppointment returns null for an unknown item, and then no callback is
                    // attached.
                    if (appointment.get() != null) {
                        appointment.get().appointmentState.addOnPropertyChangedCallback
                                (getAppointmentStateChangedCallback());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            // Reads the same "data" key that saveInstanceState writes.
            appointment.set((Appointment) savedState.getParcelable("data"));
            if (appointment.get() != null) {
                appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
            }
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putParcelable("data", getData());
    }

    /**
     * Updates the page's state and the user's own attendee row, then hands the change to
     * MyScheduleHandler with the detail-page tracking context.
     */
    public void updateAppointmentState(ScheduleItemInvitee.State state) {
        appointment.get().appointmentState.set(state);
        AppointmentAttendee self = appointment.get().getSelf();
        if (self != null) {
            self.appointmentState.set(state);
        }

        handler.updateInviteeAsync(oid, User.getInstance().getIdent(), state, TrackedParameterContext
                .ACTION_CONTEXT_DETAIL);
    }

    public Appointment getData() {
        return appointment != null ? appointment.get() : null;
    }

    public void deleteAppointment(final Activity activity) {
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                boolean success = true;
                String oid = params[0];

                // An item that is already gone leaves success true, so the page still broadcasts
                // and closes.
                ScheduleItem item = ScheduleItem.findFirstByOid(ScheduleItem.class, oid);
                if (item != null) {
                    success = item.delete() > 0;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // A local broadcast carrying the deleted oid, sent before the activity
                    // finishes.
                    Intent intent = new Intent("com.pelnenix.delete.appointment");
                    intent.putExtra("oid", oid);
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                    activity.finish();
                }
            }
        }.execute(oid);
    }
}
