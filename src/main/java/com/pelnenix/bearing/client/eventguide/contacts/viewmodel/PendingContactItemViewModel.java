/*
 * Backs one pending contact request row. It opens the contact's detail screen, and it sends accept
 * or ignore through the contact sharing handler on AsyncTask's thread pool without reporting the
 * outcome back.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class PendingContactItemViewModel {

    private String contactOid;
    ContactSharingHandler handler = new ContactSharingHandler();

    public void setContactOid(String contactOid) {
        this.contactOid = contactOid;
    }

    /**
     * Does nothing until a non-empty oid has been set.
     */
    public void viewContactDetail(View view) {
        if ( ! TextUtils.isEmpty( contactOid ) ) {
            String nxUrl = handler.getNxUrlForContact(contactOid);
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl);
            view.getContext().startActivity(intent);
        }
    }


    /**
     * The oid is taken as the task parameter at call time, so a later setContactOid does not
     * change which contact is accepted.
     */
    public void acceptContact(){
        new AsyncTask<String, Void, Void>(){
            @Override
            protected Void doInBackground(String... params) {
                new ContactSharingHandler().acceptContact(params[0]);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }

    /**
     * Uses the same thread pool as acceptContact, so an accept and an ignore task can run at the
     * same time.
     */
    public void ignoreContact(){
        new AsyncTask<String, Void, Void>(){
            @Override
            protected Void doInBackground(String... params) {
                new ContactSharingHandler().ignoreContact(params[0]);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }
}
