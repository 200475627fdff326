package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;

/**
 * What a row of the contacts list can ask for: the list of pending contact requests, or a
 * contact's detail screen.
 */
public interface IMyContactsAction {

    void openPendingContactsList(Context context);

    /**
     * contactOid names the contact whose detail screen opens.
     */
    void openContactDetail(Context context, String contactOid);
}
