/*
 * Copies the app's contacts into the device's contact store when the export button is tapped. If
 * the host activity manages permissions, it first asks for read and write access to contacts and
 * exports only once they are granted; any other activity exports at once. The export runs on the
 * AsyncTask thread pool. It loads the contacts, finds or creates a device group titled with the
 * selected event's name, skips each contact the device already holds and writes the rest. It then
 * reports the copied and skipped counts in a toast.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copies (duplicates) the user's contacts of the event into the device's contacts, in a group
 * named for the event; a contact the device already has (same e-mail, else same name) is skipped.
 */
public class DuplicateContactListExportFragment extends Fragment {
    private static final String TAG = DuplicateContactListExportFragment.class.getSimpleName();
    /**
     * Request code passed to the activity's permission manager together with both contacts
     * permissions.
     */
    private static final int CONTACTS_PERMISSION_REQUEST = 42;

    /**
     * Both views are kept so that export can disable the button and show progress while the task
     * runs, and onPostExecute can undo that.
     */
    private View exportButton;
    private View progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_contact_export, container, false);
        exportButton = view.findViewById(R.id.contacts_export_button);
        progress = view.findViewById(R.id.progress_indicator);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExport();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.contacts_export_title);
    }

    /**
     * The export itself starts only from the delegate's grant callback, so a refused permission
     * never reaches export.
     */
    private void requestExport() {
        FragmentActivity activity = getActivity();
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        PermissionDelegate delegate = new PermissionDelegate(activity, permissions) {
            @Override
            public void onPermissionGranted() {
                export();
            }
        };
        if (activity instanceof ManagedPermissionActivity) {
            ((ManagedPermissionActivity) activity).getPermissionManager().requestPermissions(CONTACTS_PERMISSION_REQUEST,
                    permissions, delegate, getString(R.string.contacts_export_permission_explanation));
        } else {
            export();
        }
    }

    private void export() {
        // The application context is taken here so that the background work and the toast do not
        // go through the fragment's activity after this point.
        final Context context = getActivity().getApplicationContext();
        // The event is read on the main thread before the task starts, so the group title is the
        // event selected at the moment of the tap.
        final Event event = Event.getSelectedEvent();
        exportButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // The task's result is the pair of counts from exportContacts, or null when the export
        // threw.
        new AsyncTask<Void, Void, int[]>() {
            @Override
            protected int[] doInBackground(Void... params) {
                try {
                    return exportContacts(context.getContentResolver(), event);
                } catch (Exception e) {
                    CCLogger.error(TAG, "export", "Unable to export contacts.", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(int[] counts) {
                // getView() is null once the fragment's view is gone, so the old button and
                // progress views are only reset while the view still exists. The toast uses the
                // application context, so it shows in either case.
                if (getView() != null) {
                    exportButton.setEnabled(true);
                    progress.setVisibility(View.GONE);
                }
                // The first count is the number copied and the second the number skipped; for
                // example, 5 and 2 become the done string's two arguments.
                String message = counts == null ? context.getString(R.string.contacts_export_failed)
                        : context.getString(R.string.contacts_export_done, counts[0], counts[1]);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return the numbers of contacts copied and of those skipped as already on the device
     */
    private static int[] exportContacts(ContentResolver resolver, Event event) throws Exception {
        // Keeps contacts whose status is accepted, and also any contact whose source is "scan",
        // whatever its status.
        List<Contact> contacts = Contact.findByCriteria(Contact.class, "status = ? OR source = ?",
                new String[]{Contact.Status.accepted.name(), "scan"});
        // With no selected event or no event name, findOrCreateGroup returns -1 without querying,
        // and that id is passed to the builder unchanged.
        long groupId = findOrCreateGroup(resolver, event != null ? event.getName() : null);
        // An account of type "phone" keeps the copies on the device, tied to no account.
        Account account = new Account("phone", "phone");
        // One builder serves every contact in the loop.
        ContactContentProviderBuilder builder = new ContactContentProviderBuilder();
        int copied = 0;
        int skipped = 0;
        for (Contact contact : contacts) {
            // A match on the device counts the contact as skipped, and nothing is written for it.
            if (isOnDevice(resolver, contact)) {
                skipped++;
                continue;
            }
            ArrayList<ContentProviderOperation> operations = builder.generateContentProviderContactOperation(account, contact, groupId);
            // Null entries in the builder's list are removed, so only real operations reach
            // applyBatch.
            operations.removeAll(Collections.singleton((ContentProviderOperation) null));
            // Each contact gets its own batch, so its rows are applied together and independently
            // of other contacts.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            copied++;
        }
        // Only the number of copied contacts is logged; skipped ones are not.
        AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_MY_CONTACTS, copied);
        return new int[]{copied, skipped};
    }

    /**
     * Checks the device data table for a row of the matching MIME type and value: the e-mail
     * address when the contact has a display e-mail, otherwise the structured display name from
     * fullNameWithSuffix. A match in any account counts, and a null cursor counts as not on the
     * device.
     */
    private static boolean isOnDevice(ContentResolver resolver, Contact contact) {
        String selection;
        String[] args;
        if (!TextUtils.isEmpty(contact.getDisplayEmail())) {
            selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?";
            args = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, contact.getDisplayEmail()};
        } else {
            selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?";
            args = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact.fullNameWithSuffix()};
        }
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID}, selection, args, null);
        // The finally block closes the cursor even if getCount throws.
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The row id of the device's contact group named for the event, made when missing.
     */
    private static long findOrCreateGroup(ContentResolver resolver, String title) {
        // No title means no group is looked up or inserted, and -1 is returned.
        if (TextUtils.isEmpty(title)) {
            return -1;
        }
        // The first group with exactly this title is reused, so repeated exports for the same
        // event fill the same group.
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID},
                ContactsContract.Groups.TITLE + " = ?", new String[]{title}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A missing group is inserted as visible. Its id is the last path segment of the returned
        // row URI, so a URI ending in 17 gives 17; a null insert result gives -1.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, title);
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        Uri group = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
        return group != null ? Long.parseLong(group.getLastPathSegment()) : -1;
    }
}
