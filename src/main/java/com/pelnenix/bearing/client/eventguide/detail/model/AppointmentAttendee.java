/*
 * Holds one requester or invitee of an appointment and carries them through a Parcel. The Builder
 * sets fields on a single privately made instance, and CREATOR rebuilds one by reading the fields
 * in the order writeToParcel writes them, with the answer state as its enum name or null.
 * Appointment.getSelf relies on isSelf to pick the user out of its lists.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/**
 * A requester or invitee of an appointment as its detail page shows them, with their answer
 * (observable, so the page follows a change of it).
 */
public class AppointmentAttendee implements Parcelable {
    private String name;
    private String initials;
    private String title;
    private String company;
    private String avatarUrl;
    private String detailUrl;
    private boolean isSelf;
    /**
     * Public so data binding can observe it; set() notifies the bound views.
     */
    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    /**
     * Private so instances come only from the Builder or from CREATOR.
     */
    private AppointmentAttendee() {
    }

    /**
     * The order must match writeToParcel field for field; the flag is one byte, with any nonzero
     * value read as true.
     */
    protected AppointmentAttendee(Parcel in) {
        name = in.readString();
        initials = in.readString();
        title = in.readString();
        company = in.readString();
        avatarUrl = in.readString();
        detailUrl = in.readString();
        isSelf = in.readByte() != 0;
        String state = in.readString();
        // A null name means no state; a name that matches no constant of State makes valueOf
        // throw.
        appointmentState.set(state != null ? ScheduleItemInvitee.State.valueOf(state) : null);
    }

    public String getName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    /** "Title, Company", or whichever of the two is set; null when neither is. */
    public String getTitleAndCompany() {
        // TextUtils.isEmpty treats null and "" alike, so title "Lead" with company "" gives
        // "Lead", and title "Lead" with company "Sales" gives "Lead, Sales".
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasCompany = !TextUtils.isEmpty(company);
        if (hasTitle && hasCompany) {
            return title + ", " + company;
        }
        return hasTitle ? title : (hasCompany ? company : null);
    }

    /** Whether this attendee is the user. */
    public boolean isSelf() {
        return isSelf;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(initials);
        out.writeString(title);
        out.writeString(company);
        out.writeString(avatarUrl);
        out.writeString(detailUrl);
        out.writeByte((byte) (isSelf ? 1 : 0));
        ScheduleItemInvitee.State state = appointmentState.get();
        // Written last, as the enum name, so the parcel constructor reads it last.
        out.writeString(state != null ? state.name() : null);
    }

    public static final Parcelable.Creator<AppointmentAttendee> CREATOR = new Parcelable.Creator<AppointmentAttendee>() {
        public AppointmentAttendee createFromParcel(Parcel in) {
            return new AppointmentAttendee(in);
        }

        public AppointmentAttendee[] newArray(int size) {
            return new AppointmentAttendee[size];
        }
    };

    public static class Builder {
        /**
         * Made together with the builder, so every build() call on one builder returns the same
         * attendee.
         */
        private final AppointmentAttendee attendee = new AppointmentAttendee();

        public Builder name(String name) {
            attendee.name = name;
            return this;
        }

        public Builder initials(String initials) {
            attendee.initials = initials;
            return this;
        }

        public Builder title(String title) {
            attendee.title = title;
            return this;
        }

        public Builder company(String company) {
            attendee.company = company;
            return this;
        }

        public Builder avatarUrl(String avatarUrl) {
            attendee.avatarUrl = avatarUrl;
            return this;
        }

        public Builder detailUrl(String detailUrl) {
            attendee.detailUrl = detailUrl;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State state) {
            attendee.appointmentState.set(state);
            return this;
        }

        public Builder isSelf(boolean isSelf) {
            attendee.isSelf = isSelf;
            return this;
        }

        public AppointmentAttendee build() {
            return attendee;
        }
    }
}
