package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The header row of the contacts list that counts the pending contact requests (the count as the
 * badge shows it, e.g. "3" or "99+").
 */
public class PendingContactsHeader implements IContactItem {
    /**
     * Kept as display text, so a capped value like "99+" passes through as is.
     */
    private final String count;

    public PendingContactsHeader(String count) {
        this.count = count;
    }

    /**
     * Reads back the one string writeToParcel writes. A null count comes back as null.
     */
    protected PendingContactsHeader(Parcel in) {
        count = in.readString();
    }

    public String getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count is the only field, and must stay in step with the parcel constructor.
        out.writeString(count);
    }

    public static final Parcelable.Creator<PendingContactsHeader> CREATOR = new Parcelable.Creator<PendingContactsHeader>() {
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in);
        }

        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}
