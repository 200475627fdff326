/*
 * Background job that syncs an event's travel-data attachments from the server into the
 * attachments content provider. fetchAttendeeAttachments puts the event oid in an intent and
 * enqueues it under a fixed job id. onHandleWork checks the oid, the login state and the event.
 * fetchAttachments then does a blocking GET and turns each returned object into a delete
 * (deleted_at set) or an insert stamped with the current UTC time. It applies all of these in one
 * batch. Failures are logged or end the run quietly, and nothing is reported to the caller.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.Attachment;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeAttachmentService extends JobIntentService {
    private static final String TAG = AttendeeAttachmentService.class.getSimpleName();

    private static final String QUERY_KIND = "kind";
    private static final String QUERY_INLINE = "inline";

    public static void fetchAttendeeAttachments(Context context, String eventOid) {
        Intent intent = new Intent(context, AttendeeAttachmentService.class);
        intent.putExtra("eventOid", eventOid);
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects one job id for all work of a service class; it is taken from a
        // resource id here.
        enqueueWork(context, AttendeeAttachmentService.class, R.id.attendee_attachment_service_job, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String eventOid = intent.getStringExtra("eventOid");

        // Without an event oid or an authenticated user the job simply ends, leaving stored
        // attachments as they are.
        if (TextUtils.isEmpty(eventOid) || !AuthenticationHelper.isAuthenticated()) {
            return;
        }

        Event event = Event.findFirstByOid(Event.class, eventOid);
        if (event == null) {
            return;
        }

        // Events that have no attendee attachments endpoint are skipped.
        String attendeeAttachmentsUrlString = event.getAttendeeAttachmentsApi();
        if (!TextUtils.isEmpty(attendeeAttachmentsUrlString)) {
            fetchAttachments(eventOid, attendeeAttachmentsUrlString);
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void fetchAttachments(String eventOid, String attendeeAttachmentsUrlString) {
        // Asks for kind traveldata and includes deleted records; the loop below tells those apart
        // by their deleted_at field.
        Uri.Builder httpUrlBuilder = Uri.parse(attendeeAttachmentsUrlString).buildUpon()
                .appendQueryParameter(QUERY_INLINE, Integer.toString(Integer.MAX_VALUE))
                .appendQueryParameter(QUERY_KIND, "traveldata")
                .appendQueryParameter("deleted", "included");

        String urlString = httpUrlBuilder.toString();

        CompassHttpClient httpClient = CompassHttpClient.getInstance();
        // The blocking call is acceptable here because onHandleWork runs on a background thread,
        // not the main thread.
        CompassHttpResult httpResult = httpClient.synchronousGet(urlString);
        if (httpResult == null || httpResult.getError() != null) {
            CCLogger.warn(AttendeeAttachmentService.class, "fetchAttachments", "error getting result");
            return;
        }

        // Taken once per run, so every inserted row gets the same last_sync value. It uses the
        // same pattern that TravelData.getCalendarFromKey parses.
        String now = new DateTime(DateTimeZone.UTC).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ"));

        // A missing result or a non-array body, such as a single JSON object, ends the run without
        // touching stored rows.
        if (httpResult.getResult() == null || !(httpResult.getResult().getObject() instanceof JSONArray)) {
            return;
        }
        JSONArray responseArray = (JSONArray) httpResult.getResult().getObject();

        Uri attachmentsUri = AttachmentsContentProvider.getUri(eventOid).build();
        // Sized to the entry count, since each valid entry adds exactly one operation.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(responseArray.length());
        String[] selectionArgs = new String[]{""};
        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject attachmentJSONObject = responseArray.optJSONObject(i);
            // Entries that are not JSON objects, such as numbers or nulls, are skipped.
            if (attachmentJSONObject == null) {
                continue;
            }

            // A present, non-null deleted_at marks a removed record: its row is deleted by oid
            // instead of inserted.
            boolean isDeleted = !attachmentJSONObject.isNull("deleted_at");
            if (isDeleted) {
                selectionArgs[0] = attachmentJSONObject.optString("oid");
                ContentProviderOperation operation = ContentProviderOperation.newDelete(attachmentsUri)
                        .withSelection("oid=? ", selectionArgs)
                        .build();
                operations.add(operation);
            } else {
                Attachment attachment = Attachment.buildAttachmentFromJSON(attachmentJSONObject);
                ContentValues contentValues = attachment.getContentValues();
                // Overwrites the last_sync that buildAttachmentFromJSON took from the server with
                // this run's time.
                contentValues.put("last_sync", now);
                ContentProviderOperation operation = ContentProviderOperation.newInsert(attachmentsUri)
                        .withValues(contentValues)
                        .build();
                operations.add(operation);
            }
        }

        // All operations go to the provider's authority in one applyBatch call. Any exception,
        // including one from a single failed operation, is logged and ends the run.
        try {
            ApplicationDelegate.getContext().getContentResolver()
                    .applyBatch(AttachmentsContentProvider.AUTHORITY, operations);
        } catch (Exception e) {
            CCLogger.error(TAG, "fetchAttachments", e.toString(), e);
        }
    }
}
