/*
 * Wraps one Contact as a row of the contacts list and carries it through a Parcel. writeToParcel
 * writes the contact as a single Parcelable. The Parcel constructor, reached through CREATOR,
 * reads it back with Contact's class loader.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/**
 * A contact's row of the contacts list.
 */
public class ContactItem implements IContactItem {
    private final Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    protected ContactItem(Parcel in) {
        // This single read has to mirror the single writeParcelable in writeToParcel, or the
        // parcel would be read out of step.
        contact = in.readParcelable(Contact.class.getClassLoader());
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(contact, flags);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        public ContactItem createFromParcel(Parcel in) {
            return new ContactItem(in);
        }

        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
