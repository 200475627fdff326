package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.date.DateUtility;

/**
 * View model of an appointment's main section: name, time and location, with accept and decline
 * buttons. Accepting or declining changes the shown state of the appointment and of the user's own
 * attendee entry; subclasses send the change to the server.
 */
public class AppointmentDetailMainSectionViewModel {

    /**
     * While this is null, the time is null and both buttons do nothing.
     */
    public Appointment appointment;

    /** The appointment's start and end as shown on screen, in the event's time zone; null without an appointment. */
    public String getReadableAppointmentDateTime() {
        if (appointment == null) {
            return null;
        }
        return DateUtility.formatDisplayableStartAndEndDate(appointment.getAppointmentStartDateTime(),
                appointment.getAppointmentEndDateTime(), Event.getSelectedEventTimeZone());
    }

    public void acceptAppointment(View v) {
        setState(ScheduleItemInvitee.State.ACCEPTED);
    }

    public void declineAppointment(View v) {
        setState(ScheduleItemInvitee.State.DECLINED);
    }

    /**
     * Only the shown state changes here; the appointment and my attendee entry are kept equal.
     */
    private void setState(ScheduleItemInvitee.State state) {
        if (appointment == null) {
            return;
        }
        appointment.appointmentState.set(state);
        // Without my own attendee entry, only the appointment's state is changed.
        AppointmentAttendee self = appointment.getSelf();
        if (self != null) {
            self.appointmentState.set(state);
        }
    }
}
