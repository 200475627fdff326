/*
 * Sends contact-sharing requests to the server and handles their results for the currently
 * selected event. Each request method first checks that the user is signed in and an event is
 * selected. It then builds a URL from CompassUriBuilder plus an id and dispatches through the
 * shared CompassHttpClient, naming a callback class rather than passing an instance. The nested
 * callback classes update local Contact rows, notify observers of the event's contacts content
 * URI, and send local broadcasts for accept and ignore outcomes. The receiver from
 * getBroadcastReceiver turns those broadcasts into toasts, so it hears them only when registered
 * with LocalBroadcastManager.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for handling operations related to contact-sharing
 */
public class ContactShareSyncHelper {
    private static final String TAG = ContactShareSyncHelper.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ContactShareSyncHelper _instance;

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized ContactShareSyncHelper getInstance()
    {
        if ( _instance == null )
        {
            _instance = new ContactShareSyncHelper();
        }

        return _instance;
    }

    private ContactShareSyncHelper()
    {
    }

    /**
     * Starts a ContactSync.ContactsFetchAsync task that reports to resultCallback. With no
     * selected event it returns at once, and the callback is never called.
     */
    public void getAllContacts(final HttpClientResultCallback resultCallback)
    {
        if ( Event.getSelectedEvent() == null )
        {
            return;
        }

        AsyncTask<Void, Void, Void> task = new ContactSync.ContactsFetchAsync(resultCallback);
        // The task is run through AsyncTaskInstrumentation.execute with an empty parameter array
        // instead of by calling execute on the task itself.
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    /**
     * The contact must be an Attendee, because both uses below cast it and any other IContact
     * throws ClassCastException. The attendee's contact id goes into both the URL path and the
     * body under context_attendee_oid, the key SendShareAsyncDispatchCallback looks up when the
     * request fails.
     */
    protected void sendShareRequest(IContact contact, Contact contactToDelete) {
        String senderProfileOid = Event.getSelectedEventOid();

        // Returns quietly when signed out or when no event is selected, so the caller gets no
        // signal in either case.
        if ( ! AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(senderProfileOid) )
        {
            return;
        }

        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL)
                .appendEncodedPath(((Attendee) contact).getContactId())
                .toString();
        try {
            JSONObject json = new JSONObject();
            json.put("context_attendee_oid", ((Attendee) contact).getContactId());
            // The selected event oid is what gets passed to retryable, and the response handler is
            // named only by its class.
            CompassHttpClient.getInstance().post(url, null, json)
                    .retryable(senderProfileOid)
                    .dispatch(SendShareAsyncDispatchCallback.class);
        } catch (JSONException e) {
            // the request body could not be built; nothing is sent
        }
    }

    /**
     * Accepts a pending share with a bodiless PUT to the accept URL for contact.getOid(). A caller
     * can pass a subclass of AcceptAsyncDispatchCallback as responseClass to add its own handling
     * around the broadcasts.
     */
    protected void acceptShareRequest(Contact contact, Class<? extends AcceptAsyncDispatchCallback> responseClass) {
        String receiverProfileOid = Event.getSelectedEventOid();

        if ( ! AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(receiverProfileOid) )
        {
            return;
        }

        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL)
                .appendEncodedPath(contact.getOid())
                .toString();

        CompassHttpClient.getInstance().put(url, null, (JSONObject)null)
                .retryable(receiverProfileOid)
                .dispatch(responseClass);
    }

    /**
     * Has the same shape as acceptShareRequest, but targets the ignore URL and takes the ignore
     * callback class.
     */
    protected void ignoreShareRequest(Contact contact, Class<? extends IgnoreAsyncDispatchCallback> responseClass)
    {
        String receiverProfileOid = Event.getSelectedEventOid();

        if ( ! AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(receiverProfileOid) )
        {
            return;
        }

        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL)
                .appendEncodedPath(contact.getOid())
                .toString();

        // The local contact is deleted right after dispatch, whatever the server answers. An
        // ignore that later fails on the server still leaves the contact gone locally, and only
        // the error toast reports it.
        CompassHttpClient.getInstance().put(url, null, (JSONObject)null)
                .retryable(receiverProfileOid)
                .dispatch(responseClass);

        //delete the local model, if it exists
        contact.delete();
    }

    /**
     * Callback to be invoked after the response is received while trying to send share request
     */
    public static class SendShareAsyncDispatchCallback extends AsyncDispatchCallback
    {

        /**
         * Keeps the share the hub answers with ({"contact": ...}) as a local contact, so the pages
         * of the person show it shared.
         */
        @Override
        public void onBackgroundComplete(HttpRequestDetails details, JsonHttpResult result)
        {
            // A null result passes null to onSyncSuccess instead of dereferencing result.
            new Contact().onSyncSuccess(result != null ? result.json : null);
        }

        @Override
        public void onPostExecuteComplete(HttpRequestDetails details, JsonHttpResult result) {
            // Notifying the selected event's contacts URI tells content observers registered on it
            // to reload, so lists show the new share.
            Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
        }

        /**
         * On failure, deletes the local Contact whose oid equals context_attendee_oid in the
         * request context, if such a row exists. A null context, or a context without that key,
         * deletes nothing; the missing key throws JSONException, which is swallowed.
         */
        @Override
        public void onBackgroundError(HttpRequestDetails details, ErrorHttpResult result)
        {
            try
            {
                JSONObject jsonInfo = details.context();
                if ( jsonInfo != null )
                {
                    String attendeeOid = jsonInfo.getString("context_attendee_oid");
                    Contact contact = Contact.findFirstByOid(Contact.class, attendeeOid);
                    if ( contact != null )
                    {
                        contact.delete();
                    }
                }
            }
            catch ( JSONException e )
            {
                // Do nothing
            }
        }
    }

    /**
     * Callback to be invoked after the response is received while trying to ignore a pending contact
     */
    public static class IgnoreAsyncDispatchCallback extends AsyncDispatchCallback {
        @Override
        public void onPostExecuteComplete(HttpRequestDetails details, JsonHttpResult result) {
            // This local broadcast reaches the receiver from getBroadcastReceiver, which shows the
            // ignored toast.
            Intent intent = new Intent("com.pelnenix.contact.ignore.complete");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

            Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
        }

        @Override
        public void onPostExecuteError(HttpRequestDetails details, ErrorHttpResult result) {
            // The base error handling runs first, and then the error action is broadcast; the
            // receiver maps it to the shared error message.
            super.onPostExecuteError(details, result);

            Intent intent = new Intent("com.pelnenix.contact.ignore.error");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onBackgroundComplete(HttpRequestDetails details, JsonHttpResult result) {
            // The local model was already deleted before the request was sent.
        }

        @Override
        public void onBackgroundError(HttpRequestDetails details, ErrorHttpResult result) {
            // The local model was already deleted before the request was sent.
        }
    }

    /**
     * Callback to be invoked after the response is received while trying to accept a pending contact
     */
    public static class AcceptAsyncDispatchCallback extends AsyncDispatchCallback
    {
        @Override
        public void onPostExecuteComplete(HttpRequestDetails details, JsonHttpResult result) {
            // The base completion handling runs before the broadcast and the contacts URI
            // notification.
            super.onPostExecuteComplete(details, result);

            Intent intent = new Intent("com.pelnenix.contact.accept.complete");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

            Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
        }

        @Override
        public void onPostExecuteError(HttpRequestDetails details, ErrorHttpResult result) {
            super.onPostExecuteError(details, result);

            Intent intent = new Intent("com.pelnenix.contact.accept.error");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }

        /**
         * Accept leaves the local database alone in both background hooks, so the UI refresh comes
         * only from the notifyChange in onPostExecuteComplete.
         */
        @Override
        public void onBackgroundComplete(HttpRequestDetails details, JsonHttpResult result)
        {
        }

        @Override
        public void onBackgroundError(HttpRequestDetails details, ErrorHttpResult result)
        {
        }
    }

    /**
     * Each call returns a new receiver object, so the caller must unregister the same instance it
     * registered.
     */
    public BroadcastReceiver getBroadcastReceiver()
    {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // An intent without an action is ignored.
                if ( intent.getAction() == null )
                {
                    return;
                }

                // Holds an index from 0 to 3 chosen by the action, not an R.string id; the second
                // switch turns the index into a message.
                int messageResourceId = 0;

                switch ( intent.getAction() )
                {
                    case "com.pelnenix.contact.accept.complete":
                        messageResourceId = 0;
                        break;
                    case "com.pelnenix.contact.accept.error":
                        messageResourceId = 1;
                        break;
                    case "com.pelnenix.contact.ignore.complete":
                        messageResourceId = 2;
                        break;
                    case "com.pelnenix.contact.ignore.error":
                        messageResourceId = 3;
                        break;
                    // Any other action returns before a toast is built.
                    default:
                        return;
                }

                Toast toast = null;

                switch ( messageResourceId )
                {
                    case /* accept.complete */    0:
                        toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT);
                        break;
                    // The accept and ignore error actions both show
                    // contacts_pending_contacts_error_message.
                    case /* accept.error */       1:
                        toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT);
                        break;
                    case /* ignore.complete */    2:
                        toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_ignored, Toast.LENGTH_SHORT);
                        break;
                    case /* ignore.error */       3:
                        toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT);
                        break;
                }

                // The first switch always leaves an index from 0 to 3, so a matching case always
                // sets toast; this check only guards against an unmatched value.
                if ( toast != null )
                {
                    toast.show();
                }
            }
        };
    }
}
