/*
 * Holds what the main section of a session detail page shows, and carries it through an Android
 * Parcel so the page can be restored. Builder creates one instance and fills its fields directly.
 * After that, setters change only the reminder, bookmark, schedule action, capacity status,
 * schedule button and callback. writeToParcel and the Parcel constructor must keep the same field
 * order. The callback is left out of the parcel and is null after a restore until it is set again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * The main section of a session detail page: the session, its place in the schedule and the state of its schedule button.
 */
public class SessionDetailMainSection implements Parcelable {
    private String oid;
    private String tableName;
    private String sessionName;
    private String time;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private String parentName;
    private String parentOid;
    private String trackName;
    private String trackColor;
    private String codeName;
    private String iconName;
    private boolean isSubsession;
    private boolean hasSubsessions;
    private boolean hasReminder;
    private boolean isBookmarked;
    /**
     * Starts as NO_AVAILABLE_ACTION, so a section built without availableScheduleAction(...)
     * offers no action. It can still become null through the builder, the setter or a parcel that
     * holds null.
     */
    private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;
    private int capacityStatus;
    /**
     * Defaults to true, so the schedule button stays enabled unless the builder or the setter
     * turns it off.
     */
    private boolean isScheduleButtonEnabled = true;
    /** Not parcelled: the page sets it again after a restore. */
    private transient SessionDetailMainCallback callback;

    /**
     * Private, so instances come only from Builder or the Parcel constructor; every field keeps
     * its default until the builder sets it.
     */
    private SessionDetailMainSection() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: 13 strings, four flag bytes, the action
     * name, the capacity int and the button byte. Adding or moving a field means changing both
     * methods the same way, or every later value is read from the wrong place.
     */
    protected SessionDetailMainSection(Parcel in) {
        oid = in.readString();
        tableName = in.readString();
        sessionName = in.readString();
        time = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        parentName = in.readString();
        parentOid = in.readString();
        trackName = in.readString();
        trackColor = in.readString();
        codeName = in.readString();
        iconName = in.readString();
        // Each boolean travels as one byte; any non-zero byte reads back as true, which matches
        // the 1 or 0 that is written.
        isSubsession = in.readByte() != 0;
        hasSubsessions = in.readByte() != 0;
        hasReminder = in.readByte() != 0;
        isBookmarked = in.readByte() != 0;
        // A null name gives back a null action, not the NO_AVAILABLE_ACTION default. A name that
        // is not a constant of AvailableAction makes valueOf throw IllegalArgumentException.
        String availableScheduleActionName = in.readString();
        availableScheduleAction = availableScheduleActionName != null ? AvailableAction.valueOf(availableScheduleActionName) : null;
        capacityStatus = in.readInt();
        isScheduleButtonEnabled = in.readByte() != 0;
    }

    public String getOid() {
        return oid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTime() {
        return time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationOid() {
        return locationOid;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentOid() {
        return parentOid;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackColor() {
        return trackColor;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isSubsession() {
        return isSubsession;
    }

    public boolean hasSubsessions() {
        return hasSubsessions;
    }

    public boolean hasReminder() {
        return hasReminder;
    }

    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public AvailableAction getAvailableScheduleAction() {
        return availableScheduleAction;
    }

    public void setAvailableScheduleAction(AvailableAction availableScheduleAction) {
        this.availableScheduleAction = availableScheduleAction;
    }

    public int getCapacityStatus() {
        return capacityStatus;
    }

    public void setCapacityStatus(int capacityStatus) {
        this.capacityStatus = capacityStatus;
    }

    public boolean isScheduleButtonEnabled() {
        return isScheduleButtonEnabled;
    }

    public void setIsScheduleButtonEnabled(boolean isScheduleButtonEnabled) {
        this.isScheduleButtonEnabled = isScheduleButtonEnabled;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(oid);
        out.writeString(tableName);
        out.writeString(sessionName);
        out.writeString(time);
        out.writeString(imageUrl);
        out.writeString(locationName);
        out.writeString(locationOid);
        out.writeString(parentName);
        out.writeString(parentOid);
        out.writeString(trackName);
        out.writeString(trackColor);
        out.writeString(codeName);
        out.writeString(iconName);
        out.writeByte((byte) (isSubsession ? 1 : 0));
        out.writeByte((byte) (hasSubsessions ? 1 : 0));
        out.writeByte((byte) (hasReminder ? 1 : 0));
        out.writeByte((byte) (isBookmarked ? 1 : 0));
        // The enum is written as its constant name, or as null when there is no action, so the
        // constructor can tell the two cases apart.
        out.writeString(availableScheduleAction != null ? availableScheduleAction.name() : null);
        out.writeInt(capacityStatus);
        out.writeByte((byte) (isScheduleButtonEnabled ? 1 : 0));
    }

    /**
     * Android uses this to recreate sections from a parcel, and newArray to make arrays of them.
     */
    public static final Parcelable.Creator<SessionDetailMainSection> CREATOR = new Parcelable.Creator<SessionDetailMainSection>() {
        public SessionDetailMainSection createFromParcel(Parcel in) {
            return new SessionDetailMainSection(in);
        }

        public SessionDetailMainSection[] newArray(int size) {
            return new SessionDetailMainSection[size];
        }
    };

    /**
     * Each Builder owns one section from the start and writes straight into its fields; any
     * builder method that is never called leaves that field at its default.
     */
    public static class Builder {
        private final SessionDetailMainSection section = new SessionDetailMainSection();

        public Builder oid(String oid) {
            section.oid = oid;
            return this;
        }

        public Builder tableName(String tableName) {
            section.tableName = tableName;
            return this;
        }

        public Builder sessionName(String sessionName) {
            section.sessionName = sessionName;
            return this;
        }

        public Builder time(String time) {
            section.time = time;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder locationName(String locationName) {
            section.locationName = locationName;
            return this;
        }

        public Builder locationOid(String locationOid) {
            section.locationOid = locationOid;
            return this;
        }

        public Builder parentName(String parentName) {
            section.parentName = parentName;
            return this;
        }

        public Builder parentOid(String parentOid) {
            section.parentOid = parentOid;
            return this;
        }

        public Builder trackName(String trackName) {
            section.trackName = trackName;
            return this;
        }

        public Builder trackColor(String trackColor) {
            section.trackColor = trackColor;
            return this;
        }

        public Builder codeName(String codeName) {
            section.codeName = codeName;
            return this;
        }

        public Builder iconName(String iconName) {
            section.iconName = iconName;
            return this;
        }

        public Builder isSubsession(boolean isSubsession) {
            section.isSubsession = isSubsession;
            return this;
        }

        public Builder hasSubsessions(boolean hasSubsessions) {
            section.hasSubsessions = hasSubsessions;
            return this;
        }

        public Builder hasReminder(boolean hasReminder) {
            section.hasReminder = hasReminder;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            section.isBookmarked = isBookmarked;
            return this;
        }

        public Builder availableScheduleAction(AvailableAction availableScheduleAction) {
            section.availableScheduleAction = availableScheduleAction;
            return this;
        }

        public Builder capacityStatus(int capacityStatus) {
            section.capacityStatus = capacityStatus;
            return this;
        }

        public Builder isScheduleButtonEnabled(boolean isScheduleButtonEnabled) {
            section.isScheduleButtonEnabled = isScheduleButtonEnabled;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy. Calling build twice gives the same
         * object, and a builder call made after build changes the section already handed out.
         */
        public SessionDetailMainSection build() {
            return section;
        }
    }
}
