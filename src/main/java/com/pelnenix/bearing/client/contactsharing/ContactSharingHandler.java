package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

/**
 * What the contact screens ask of contact sharing: refresh the contacts from the hub, share my
 * contact, accept or ignore a pending share, and the nx link of a contact's detail screen.
 */
public class ContactSharingHandler {
    private static final String TAG = ContactSharingHandler.class.getSimpleName();

    /**
     * Fetches the contacts from the hub; the callback hears the outcome.
     */
    public void refreshContacts(HttpClientResultCallback callback) {
        // The outcome, success or failure, reaches the caller only through this callback.
        ContactShareSyncHelper.getInstance().getAllContacts(callback);
    }

    /**
     * Accepts the pending share of the stored contact with this oid.
     */
    public void acceptContact(String contactOid) {
        // The lookup is local; an unknown oid logs a warning and sends nothing.
        Contact contact = Contact.findFirstByOid(Contact.class, contactOid);
        if (contact == null) {
            CCLogger.warn(TAG, "acceptContact", "No contact with oid = " + contactOid);
            return;
        }
        // The callback is passed as a class, not an instance.
        ContactShareSyncHelper.getInstance().acceptShareRequest(contact, ContactShareSyncHelper.AcceptAsyncDispatchCallback.class);
    }

    /**
     * Ignores the pending share of the stored contact with this oid (the local contact is removed).
     */
    public void ignoreContact(String contactOid) {
        Contact contact = Contact.findFirstByOid(Contact.class, contactOid);
        if (contact == null) {
            CCLogger.warn(TAG, "ignoreContact", "No contact with oid = " + contactOid);
            return;
        }
        // Same rule as accept: an unknown oid logs a warning and nothing is sent.
        ContactShareSyncHelper.getInstance().ignoreShareRequest(contact, ContactShareSyncHelper.IgnoreAsyncDispatchCallback.class);
    }

    /**
     * Shares my contact with the attendee (the share goes to the attendee's contact id).
     */
    public void shareContact(Attendee attendee) {
        // A null callback: nobody here hears whether the share went through.
        ContactShareSyncHelper.getInstance().sendShareRequest(attendee, null);
    }

    /**
     * The nx link that opens the detail screen of the contact with this oid.
     */
    public String getNxUrlForContact(String contactOid) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "contacts");
        builder.appendQueryParameter("oid", contactOid);
        return builder.toString();
    }
}
