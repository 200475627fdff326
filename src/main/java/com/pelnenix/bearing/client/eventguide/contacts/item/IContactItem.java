package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcelable;

/**
 * A row of the contacts list: a contact, or the header counting pending contact requests.
 */
public interface IContactItem extends Parcelable {
}
