/*
 * Holds the values shown at the top of a person's detail page and passes them between Android
 * components as a Parcelable. The Builder writes straight into a single instance, and build()
 * returns it. Afterwards the bookmark and note flags stay settable and the callback can be
 * attached. The callback is transient and left out of the parcel, so a restored section always
 * starts without one. The Parcel constructor and writeToParcel must agree on field order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;

/**
 * The main section of a person (speaker) detail page.
 */
public class PersonDetailMainSection implements Parcelable {
    private String name;
    private String jobTitle;
    private String organization;
    private String imageUrl;
    private boolean isBookmarked;
    private boolean hasNote;
    /** Not parcelled: the page sets it again after a restore. */
    private transient BasicDetailMainCallback callback;

    /**
     * Private, so an instance is only created by the Builder or by CREATOR.
     */
    private PersonDetailMainSection() {
    }

    /**
     * Same order as writeToParcel: name, jobTitle, organization, imageUrl, then the two flag
     * bytes. A mismatch would put, say, the job title into the name.
     */
    protected PersonDetailMainSection(Parcel in) {
        name = in.readString();
        jobTitle = in.readString();
        organization = in.readString();
        imageUrl = in.readString();
        // Any non-zero byte reads back as true.
        isBookmarked = in.readByte() != 0;
        hasNote = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    /**
     * These two flags can change after building; the four strings cannot, except through the
     * builder.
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
        // 0: no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(jobTitle);
        out.writeString(organization);
        out.writeString(imageUrl);
        // true is written as 1 and false as 0, matching the != 0 test on read.
        out.writeByte((byte) (isBookmarked ? 1 : 0));
        out.writeByte((byte) (hasNote ? 1 : 0));
    }

    /**
     * Android looks up this creator by name. It restores through the protected constructor,
     * leaving the callback null.
     */
    public static final Parcelable.Creator<PersonDetailMainSection> CREATOR = new Parcelable.Creator<PersonDetailMainSection>() {
        public PersonDetailMainSection createFromParcel(Parcel in) {
            return new PersonDetailMainSection(in);
        }

        public PersonDetailMainSection[] newArray(int size) {
            return new PersonDetailMainSection[size];
        }
    };

    public static class Builder {
        /**
         * build() hands out this very object without a copy. Repeated build() calls, or builder
         * calls after build(), share and change it.
         */
        private final PersonDetailMainSection section = new PersonDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            section.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(String organization) {
            section.organization = organization;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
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

        public PersonDetailMainSection build() {
            return section;
        }
    }
}
