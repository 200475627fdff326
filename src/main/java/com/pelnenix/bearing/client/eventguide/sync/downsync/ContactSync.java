/*
 * Downloads the contacts the user has received and the contacts the user has shared for the
 * selected event, turns each JSON entry into a Contact tagged with its list, and saves both lists
 * to the event database in one transaction. sync fetches the received list first and asks for the
 * shared list only if that first request left no error, so a failed first request leaves the
 * shared list empty. A request error is kept in the error field, and ContactsFetchAsync reads it
 * after the run to choose which callback method to call. The interrupt flag is checked once per
 * parsed contact and aborts the run with InterruptedException before anything is saved.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.eventdirectory.event.AsyncSyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSync implements ISyncTask
{

    private static final String TAG = "ContactSync";
    /**
     * May be null; every use here checks for null first. refreshContactsList reports errors to it
     * on the main thread, and ContactsFetchAsync reads it back through getCallback.
     */
    private HttpClientResultCallback callback;
    /**
     * Set by refreshContactsList when an HTTP result carries an error, and never cleared in this
     * class, so once set it stays set for this instance; sync uses it to skip the shared request.
     */
    private HubError error;

    /**
     * Held as an AtomicBoolean so that interrupt() called from another thread is seen by
     * checkInterrupt on the syncing thread.
     */
    private final AtomicBoolean interrupt;

    public ContactSync(HttpClientResultCallback callback, AtomicBoolean interrupt)
    {
        super();
        this.callback = callback;

        // An interrupt AtomicBoolean is an optional argument
        // If none is specified, create an interrupt that will always be false.
        this.interrupt = (interrupt == null) ? (new AtomicBoolean()) : (interrupt);
    }

    public HubError getError()
    {
        return error;
    }

    public HttpClientResultCallback getCallback()
    {
        return callback;
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException
    {
        // A failed fetch returns an empty list and sets error, which stops the second request
        // below.
        List<Contact> received = refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, this.callback);
        List<Contact> shared = new ArrayList<Contact>();

        if (error == null)
        {
            shared = refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, this.callback);
        }

        StorageManager stm = StorageManager.getInstance();
        DatabaseQueryHelper sqlHelper = stm.getDatabaseQueryHelper();
        sqlHelper.alterContactsTable();

        // Both lists are written even when a request failed; an empty list simply writes nothing
        // for that side.
        sqlHelper.executeInTransaction(DBContext.DBContextType.EVENT, new ContactsDBTransaction(received, shared));

        // replyTo is passed on as given, and it is null when the run was started through sync().
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    /**
     * Throws instead of returning a flag, so the parsing loop unwinds out of sync entirely; the
     * flag is never reset here, so after one interrupt every later check throws too.
     */
    public void checkInterrupt() throws InterruptedException
    {
        if (interrupt.get())
        {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt()
    {
        interrupt.set(true);
    }

    /**
     * Does a synchronousGet, so it blocks the calling thread until the response arrives. It
     * returns an empty list when no one is signed in, no event is selected, the URL builds empty,
     * the request fails, or the body is not a JSON array.
     */
    protected List<Contact> refreshContactsList(CompassUriBuilder.UrlType contactListRequestURL, final HttpClientResultCallback delegate)
        throws InterruptedException
    {
        // Without a session nothing is requested and error stays unset, so sync goes on to the
        // shared request, which returns early in the same way.
        if (!AuthenticationHelper.isAuthenticated() || (Event.getSelectedEventOid() == null))
        {
            // There is no active session!
            return new ArrayList<Contact>();
        }

        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(contactListRequestURL);
        String contactListRequestURLString = compassUriBuilder.toString();

        if (TextUtils.isEmpty(contactListRequestURLString))
        {
            CCLogger.error(TAG, "refreshContactsList", String.format("Error - contact request url was null. contactListRequestURL = %s, delegate = %s", contactListRequestURL, delegate));
            return new ArrayList<Contact>();
        }

        CompassHttpClient httpClient = CompassHttpClient.getInstance();
        final CompassHttpResult compassHttpResult = httpClient.synchronousGet(contactListRequestURLString);

        if (compassHttpResult.getError() != null)
        {
            // The runnable reads this field when it runs on the main thread, not a copy taken now.
            this.error = compassHttpResult.getError();
            if (delegate != null)
            {
                // The delegate is told on the main thread while this worker thread carries on and
                // returns an empty list.
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        delegate.didFinishWithError(ContactSync.this.error);
                    }
                });
            }
        }
        else
        {
            // extract the JSON from the response
            Result result = compassHttpResult.getResult();
            // A successful response whose result is missing or is not a JSON array gives an empty
            // list without setting error, so it is handled like an empty server list.
            if (result != null && (result.getObject() instanceof JSONArray))
            {
                // Contacts are tagged as shared or received according to the URL that was requested.
                Contact.SharedOrReceived status = (contactListRequestURL == CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL)
                        ? Contact.SharedOrReceived.shared : Contact.SharedOrReceived.received;
                return processContactListResponse((JSONArray)(result.getObject()), status);
            }
        }

        return new ArrayList<Contact>();
    }

    /**
     * Builds one Contact per array entry, and a null array or a null status gives an empty list.
     * An entry that fails to parse or map is logged and skipped, so a 5-entry array with one bad
     * entry gives 4 contacts.
     */
    protected List<Contact> processContactListResponse(JSONArray contacts,  Contact.SharedOrReceived status)
            throws InterruptedException
    {
        List<Contact> contactList = new ArrayList<Contact>();

        if (contacts == null)
        {
            return contactList;
        }

        Contact contact;
        if (status == null)
        {
            return contactList;
        }

        for (int i = 0; i < contacts.length(); i++)
        {
            // Checked before each entry, so an interrupt during a long list throws out of sync
            // before the database transaction starts.
            checkInterrupt();

            try
            {
                JSONObject contactJson = contacts.getJSONObject(i);
                contact = DTOMapper.getContact(contactJson);
                contact.setSharedOrReceived(status);
                cleanUpDisplayName(contact);
                contactList.add(contact);
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "processHubResult", String.format("error getting contact JSON before saving to database. result size = %s, i = %s, contact status = %s, error message = %s", contacts.length(), i, status, e.getMessage()), e);
            }
            catch (Exception e)
            {
                CCLogger.error(TAG, "getAllContacts", String.format("error inserting contact to database. result size = %s, i = %s, contact status = %s, error message = %s", contacts.length(), i, status, e.getMessage()), e);
            }
        }

        return contactList;
    }

    /**
     * Clears the display name when it is only the first and last name joined by one space: first
     * "X", last "Y" and display "X Y" become an empty display name, while display "Dr X Y" is
     * kept. A null or empty display name is left unchanged.
     */
    private void cleanUpDisplayName(Contact contact)
    {
        String fname = contact.getFirstName();
        String lname = contact.getLastName();
        String dname = contact.getDisplayName();

        if (StringUtility.isNullOrEmpty(dname))
        {
            return;
        }

        String redundantName = String.format("%s %s", fname, lname);

        if (redundantName.equals(dname))
        {
            contact.setDisplayName("");
        }
    }

    /**
     * Writes both lists inside the transaction run by executeInTransaction. If at least one save
     * reported a change, it posts one content change for the selected event's contacts URI.
     */
    static class ContactsDBTransaction extends DBTransaction
    {
        private List<Contact> received;
        private List<Contact> shared;

        ContactsDBTransaction(List<Contact> received, List<Contact> shared)
        {
            this.received = received;
            this.shared = shared;
        }


        @Override
        public boolean runWithDb(SQLiteDatabaseHolder db)
        {
            boolean contactsChanged = false;

            // Each save call sits to the left of ||, so it always runs; with contactsChanged
            // first, the || would skip saving once any earlier change was seen.
            contactsChanged = saveSharedContacts(db) || contactsChanged;
            contactsChanged = saveReceivedContacts(db) || contactsChanged;

            if(contactsChanged)
            {
                Event selectedEvent = Event.getSelectedEvent();
                Uri contactUri = EventContentProvider.buildEntityUri(selectedEvent, "contacts").build();
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                // Observers of the event's contacts URI are notified once per transaction, not
                // once per contact.
                resolver.notifyChange(contactUri, null);
            }

            // Returns true whatever the individual save results were.
            return true;
        }

        private boolean saveSharedContacts(SQLiteDatabaseHolder db)
        {
            boolean contactsChanged = false;

            for (Contact contact : shared)
            {
                if (contact == null)
                {
                    continue;
                }

                //Set the status of the contact
                Contact.Status status;

                // A shared contact gets its status from the public flag: public contacts are
                // accepted and the rest are requested. Received contacts keep whatever status the
                // mapper set.
                if (contact.isPublic())
                {
                    status = Contact.Status.accepted;
                }
                else
                {
                    status = Contact.Status.requested;
                }

                contact.setStatus(status);

                contactsChanged = saveContact(db, contact) || contactsChanged;
            }

            return contactsChanged;
        }

        private boolean saveReceivedContacts(SQLiteDatabaseHolder db)
        {
            boolean contactsChanged = false;

            for (Contact contact : received)
            {
                if (contact == null)
                {
                    continue;
                }

                contactsChanged = saveContact(db, contact) || contactsChanged;
            }

            return contactsChanged;
        }

        /**
         * Saves only contacts flagged as changed, and counts a save as a change when save returns
         * zero or more. For an unchanged contact it calls yieldIfContendedSafely on the holder
         * instead.
         */
        private boolean saveContact(SQLiteDatabaseHolder db, Contact contact)
        {
            if (contact.hasChanged())
            {
                long result = contact.save();
                if (result >= 0)
                {
                    return true;
                }
            }
            else
            {
                db.yieldIfContendedSafely();
            }

            return false;
        }

    }

    /**
     * Runs a ContactSync with no outside interrupt flag through AsyncSyncTask, then reports the
     * stored error or success to the callback once the task completes.
     */
    public static class ContactsFetchAsync extends AsyncSyncTask
    {
        public ContactsFetchAsync(HttpClientResultCallback callback)
        {
            super(new ContactSync(callback, null));
        }

        @Override
        protected void onPostExecute(Void result)
        {
            ContactSync syncTask = (ContactSync)getSyncTask();

            // The base class completion handling runs before the callback is told.
            super.onPostExecute(result);

            HubError error = syncTask.getError();
            if (error != null)
            {
                CCLogger.error(TAG, "onPostExecute: error has occurred.  contacts fetch did not complete.");

                if (syncTask.getCallback() != null)
                {
                    syncTask.getCallback().didFinishWithError(error);
                }
            }
            else if (syncTask.getCallback() != null)
            {
                // Success is reported as didFinishRequest with 0 and two nulls; no contact data is
                // passed back through it.
                syncTask.getCallback().didFinishRequest(0, null, null);
            }
        }
    }
}
