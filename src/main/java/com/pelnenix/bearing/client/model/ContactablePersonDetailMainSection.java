/*
 * A parcelable view model for the top of a person's detail page: a Builder fills one instance
 * field by field and build() hands it out, after which only the callback can be changed through
 * the class's own methods. The parcel constructor and writeToParcel must stay in the same field
 * order. The callback is transient and never parcelled, so after a restore it is null until
 * setCallback is called again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;

/**
 * The main section of an attendee or contact detail page: who the person is and the state of its buttons (contact button state 0 hidden, 1 can request, 2 pending, 3 connected).
 */
public class ContactablePersonDetailMainSection implements Parcelable {
    private String name;
    private String jobTitle;
    private String company;
    private String imageUrl;
    private String initials;
    /**
     * A string resource id; it stays 0 unless the builder sets it.
     */
    private int warningTextRes;
    /**
     * Left at 0 when the builder never sets it, which the class comment lists as hidden.
     */
    private int contactButtonState;
    private boolean shouldFillNoteButton;
    private boolean shouldFillMessagingIcon;
    private boolean shouldAddMessagingIcon;
    private boolean shouldAddMeetingIcon;
    /** Not parcelled: the page sets it again after a restore. */
    private transient ContactablePersonDetailMainCallback callback;

    /**
     * Private, so instances come only from the Builder or from CREATOR.
     */
    private ContactablePersonDetailMainSection() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a new field must be added at
     * the same position in both, or every later value is read into the wrong field. Each boolean
     * takes one byte, and any non-zero byte reads back as true.
     */
    protected ContactablePersonDetailMainSection(Parcel in) {
        name = in.readString();
        jobTitle = in.readString();
        company = in.readString();
        imageUrl = in.readString();
        initials = in.readString();
        warningTextRes = in.readInt();
        contactButtonState = in.readInt();
        shouldFillNoteButton = in.readByte() != 0;
        shouldFillMessagingIcon = in.readByte() != 0;
        shouldAddMessagingIcon = in.readByte() != 0;
        shouldAddMeetingIcon = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getInitials() {
        return initials;
    }

    public int getWarningTextRes() {
        return warningTextRes;
    }

    public int getContactButtonState() {
        return contactButtonState;
    }

    public boolean shouldFillNoteButton() {
        return shouldFillNoteButton;
    }

    public boolean shouldFillMessagingIcon() {
        return shouldFillMessagingIcon;
    }

    public boolean shouldAddMessagingIcon() {
        return shouldAddMessagingIcon;
    }

    public boolean shouldAddMeetingIcon() {
        return shouldAddMeetingIcon;
    }

    public ContactablePersonDetailMainCallback getCallback() {
        return callback;
    }

    public void setCallback(ContactablePersonDetailMainCallback callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(jobTitle);
        out.writeString(company);
        out.writeString(imageUrl);
        out.writeString(initials);
        out.writeInt(warningTextRes);
        out.writeInt(contactButtonState);
        // Booleans go out as 1 or 0, matching the readByte() != 0 checks in the parcel
        // constructor.
        out.writeByte((byte) (shouldFillNoteButton ? 1 : 0));
        out.writeByte((byte) (shouldFillMessagingIcon ? 1 : 0));
        out.writeByte((byte) (shouldAddMessagingIcon ? 1 : 0));
        out.writeByte((byte) (shouldAddMeetingIcon ? 1 : 0));
    }

    public static final Parcelable.Creator<ContactablePersonDetailMainSection> CREATOR = new Parcelable.Creator<ContactablePersonDetailMainSection>() {
        public ContactablePersonDetailMainSection createFromParcel(Parcel in) {
            return new ContactablePersonDetailMainSection(in);
        }

        public ContactablePersonDetailMainSection[] newArray(int size) {
            return new ContactablePersonDetailMainSection[size];
        }
    };

    public static class Builder {
        /**
         * The builder owns one section created up front, and each setter writes straight into it.
         */
        private final ContactablePersonDetailMainSection section = new ContactablePersonDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder jobTitle(String jobTitle) {
            section.jobTitle = jobTitle;
            return this;
        }

        public Builder company(String company) {
            section.company = company;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder initials(String initials) {
            section.initials = initials;
            return this;
        }

        public Builder warningTextRes(int warningTextRes) {
            section.warningTextRes = warningTextRes;
            return this;
        }

        public Builder contactButtonState(int contactButtonState) {
            section.contactButtonState = contactButtonState;
            return this;
        }

        public Builder shouldFillNoteButton(boolean shouldFillNoteButton) {
            section.shouldFillNoteButton = shouldFillNoteButton;
            return this;
        }

        public Builder shouldFillMessagingIcon(boolean shouldFillMessagingIcon) {
            section.shouldFillMessagingIcon = shouldFillMessagingIcon;
            return this;
        }

        public Builder shouldAddMessagingIcon(boolean shouldAddMessagingIcon) {
            section.shouldAddMessagingIcon = shouldAddMessagingIcon;
            return this;
        }

        public Builder shouldAddMeetingIcon(boolean shouldAddMeetingIcon) {
            section.shouldAddMeetingIcon = shouldAddMeetingIcon;
            return this;
        }

        /**
         * Returns the held instance, not a copy: setters called after build() change the section
         * already handed out, and a second build() returns the same object.
         */
        public ContactablePersonDetailMainSection build() {
            return section;
        }
    }
}
