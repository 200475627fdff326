/*
 * Holds an appointment for display and carries it between screens as a Parcelable. Instances come
 * only from the Builder, which fills one privately made object, or from CREATOR, which reads back
 * what writeToParcel wrote, in the same field order. A missing date travels as Long.MIN_VALUE and
 * the answer state as its enum name or null, so both come back as null. getAppointmentStatusHint
 * is a static helper that maps schedule-list facts to one of the STATUS_ constants.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An appointment (a schedule item with an organizer) as its detail page and the invitations list
 * show it: what, where and when, who asked for it and who is invited, and the user's answer
 * (observable, so the page follows a change of it).
 */
public class Appointment implements Parcelable {
    /** Status hints of an appointment's pill (see PillView). */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_HOST = 1;
    public static final int STATUS_ALL_INVITEES_DECLINED = 2;
    public static final int STATUS_INVITATION_PENDING = 3;
    public static final int STATUS_INVITATION_ACCEPTED = 4;

    private final String oid;
    private String name;
    private String location;
    private String description;
    private String appointmentType;
    private Date appointmentStartDateTime;
    private Date appointmentEndDateTime;
    private boolean editable;
    private boolean mandatory;
    /**
     * These start empty so the parcel constructor can read straight into them with readTypedList;
     * the Builder replaces them with copies.
     */
    private List<AppointmentAttendee> requesters = new ArrayList<>();
    private List<AppointmentAttendee> attendees = new ArrayList<>();
    /**
     * Public and observable so bound views update when set() changes the answer; it goes into the
     * parcel as the enum name.
     */
    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    private Appointment(String oid) {
        this.oid = oid;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected Appointment(Parcel in) {
        oid = in.readString();
        name = in.readString();
        location = in.readString();
        description = in.readString();
        appointmentType = in.readString();
        long start = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a missing date.
        appointmentStartDateTime = start != Long.MIN_VALUE ? new Date(start) : null;
        long end = in.readLong();
        appointmentEndDateTime = end != Long.MIN_VALUE ? new Date(end) : null;
        editable = in.readByte() != 0;
        mandatory = in.readByte() != 0;
        in.readTypedList(requesters, AppointmentAttendee.CREATOR);
        in.readTypedList(attendees, AppointmentAttendee.CREATOR);
        String state = in.readString();
        // A null name means no state; a name that matches no constant of State makes valueOf throw
        // IllegalArgumentException.
        appointmentState.set(state != null ? ScheduleItemInvitee.State.valueOf(state) : null);
    }

    /**
     * The pill hint of an appointment in a schedule list: the host sees "host", or "all declined"
     * once no invitation sent is left undeclined; a guest who cannot edit it sees whether the
     * invitation is pending or accepted; anything else shows no pill.
     */
    public static int getAppointmentStatusHint(int numOfNoneDeclinedSent, boolean isHost, boolean isEditable,
                                               ScheduleItemInvitee.State invitationState) {
        // The host branch comes first and ignores editable and state: a host with 3 sent
        // invitations still undeclined gets STATUS_HOST (1), and with 0 gets
        // STATUS_ALL_INVITEES_DECLINED (2).
        if (isHost) {
            return numOfNoneDeclinedSent > 0 ? STATUS_HOST : STATUS_ALL_INVITEES_DECLINED;
        }
        // Only a non-editable appointment gets an invitation pill; an editable one in state
        // PENDING falls through to STATUS_NONE (0).
        if (!isEditable && invitationState == ScheduleItemInvitee.State.PENDING) {
            return STATUS_INVITATION_PENDING;
        }
        if (!isEditable && invitationState == ScheduleItemInvitee.State.ACCEPTED) {
            return STATUS_INVITATION_ACCEPTED;
        }
        return STATUS_NONE;
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public Date getAppointmentStartDateTime() {
        return appointmentStartDateTime;
    }

    public Date getAppointmentEndDateTime() {
        return appointmentEndDateTime;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Both list getters return the live list rather than a copy, so a caller's changes alter this
     * appointment.
     */
    public List<AppointmentAttendee> getRequesters() {
        return requesters;
    }

    public List<AppointmentAttendee> getAttendees() {
        return attendees;
    }

    /** The user among the invitees (or requesters); null when the user is neither. */
    public AppointmentAttendee getSelf() {
        // Invitees are searched first, so if the user is in both lists the invitee entry is the
        // one returned.
        for (AppointmentAttendee attendee : attendees) {
            if (attendee.isSelf()) {
                return attendee;
            }
        }
        for (AppointmentAttendee requester : requesters) {
            if (requester.isSelf()) {
                return requester;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(oid);
        out.writeString(name);
        out.writeString(location);
        out.writeString(description);
        out.writeString(appointmentType);
        // A long cannot be null, so a missing date is written as Long.MIN_VALUE and the parcel
        // constructor turns it back into null.
        out.writeLong(appointmentStartDateTime != null ? appointmentStartDateTime.getTime() : Long.MIN_VALUE);
        out.writeLong(appointmentEndDateTime != null ? appointmentEndDateTime.getTime() : Long.MIN_VALUE);
        out.writeByte((byte) (editable ? 1 : 0));
        out.writeByte((byte) (mandatory ? 1 : 0));
        // Requesters go before attendees; the parcel constructor reads them in that same order.
        out.writeTypedList(requesters);
        out.writeTypedList(attendees);
        ScheduleItemInvitee.State state = appointmentState.get();
        out.writeString(state != null ? state.name() : null);
    }

    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Everything is set on one instance made up front, and build() returns that same object, so
     * setters called after build() still change it.
     */
    public static class Builder {
        private final Appointment appointment;

        public Builder(String oid) {
            appointment = new Appointment(oid);
        }

        public Builder name(String name) {
            appointment.name = name;
            return this;
        }

        public Builder location(String location) {
            appointment.location = location;
            return this;
        }

        public Builder description(String description) {
            appointment.description = description;
            return this;
        }

        public Builder appointmentType(String appointmentType) {
            appointment.appointmentType = appointmentType;
            return this;
        }

        public Builder appointmentStartDateTime(Date start) {
            appointment.appointmentStartDateTime = start;
            return this;
        }

        public Builder appointmentEndDateTime(Date end) {
            appointment.appointmentEndDateTime = end;
            return this;
        }

        public Builder editable(boolean editable) {
            appointment.editable = editable;
            return this;
        }

        public Builder mandatory(boolean mandatory) {
            appointment.mandatory = mandatory;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State state) {
            appointment.appointmentState.set(state);
            return this;
        }

        public Builder appointmentRequesters(List<AppointmentAttendee> requesters) {
            // Copies the given list so later changes to the caller's list do not reach the
            // appointment; null becomes an empty list, so getSelf and the getters never meet a
            // null list.
            appointment.requesters = requesters != null ? new ArrayList<>(requesters) : new ArrayList<AppointmentAttendee>();
            return this;
        }

        public Builder appointmentAttendees(List<AppointmentAttendee> attendees) {
            appointment.attendees = attendees != null ? new ArrayList<>(attendees) : new ArrayList<AppointmentAttendee>();
            return this;
        }

        public Appointment build() {
            return appointment;
        }
    }
}
