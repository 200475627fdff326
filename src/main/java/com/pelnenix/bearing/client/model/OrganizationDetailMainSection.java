/*
 * Holds the values shown at the top of an organization's detail page and carries them between
 * Android components as a Parcelable. A Builder fills one fresh instance field by field and
 * build() hands back that same object. After that, only the bookmark and note flags and the
 * callback can be changed on the section. writeToParcel and the Parcel constructor must keep the
 * same order (four strings, then two bytes), because a Parcel is read back by position, not by
 * name.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * The main section of an organization detail page.
 */
public class OrganizationDetailMainSection implements Parcelable {
    private String name;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private boolean isBookmarked;
    private boolean hasNote;
    /** Not parcelled: the page sets it again after a restore. */
    private transient BasicDetailMainCallback callback;

    /**
     * Private, so outside code gets an instance only through the Builder or through CREATOR.
     */
    private OrganizationDetailMainSection() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go at the same position
     * in both. The callback is left null here.
     */
    protected OrganizationDetailMainSection(Parcel in) {
        name = in.readString();
        imageUrl = in.readString();
        locationName = in.readString();
        locationOid = in.readString();
        // A boolean travels as one byte, and any non-zero byte reads back as true.
        isBookmarked = in.readByte() != 0;
        hasNote = in.readByte() != 0;
    }

    public String getName() {
        return name;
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

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * Only the two flags have setters; the strings stay as the Builder left them.
     */
    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public BasicDetailMainCallback getDetailMainCallback() {
        return callback;
    }

    public void setDetailMainCallback(BasicDetailMainCallback callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        // 0 because none of the parcelled fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(imageUrl);
        out.writeString(locationName);
        out.writeString(locationOid);
        out.writeByte((byte) (isBookmarked ? 1 : 0));
        out.writeByte((byte) (hasNote ? 1 : 0));
    }

    /**
     * Android finds this creator by the field name CREATOR. It restores through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<OrganizationDetailMainSection> CREATOR = new Parcelable.Creator<OrganizationDetailMainSection>() {
        public OrganizationDetailMainSection createFromParcel(Parcel in) {
            return new OrganizationDetailMainSection(in);
        }

        public OrganizationDetailMainSection[] newArray(int size) {
            return new OrganizationDetailMainSection[size];
        }
    };

    public static class Builder {
        /**
         * The builder owns this single instance from the start, and build() returns it without a
         * copy. A setter called on the builder after build() therefore changes the section already
         * handed out, and two build() calls give the same object.
         */
        private final OrganizationDetailMainSection section = new OrganizationDetailMainSection();

        public Builder name(String name) {
            section.name = name;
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

        public Builder isBookmarked(boolean isBookmarked) {
            section.isBookmarked = isBookmarked;
            return this;
        }

        public Builder hasNote(boolean hasNote) {
            section.hasNote = hasNote;
            return this;
        }

        public OrganizationDetailMainSection build() {
            return section;
        }
    }
}
