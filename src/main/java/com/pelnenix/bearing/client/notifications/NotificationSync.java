/*
 * Pulls new notifications for the selected event from the server, stores those not already in the
 * local database, and advances the stored sync watermark. sync(Messenger) builds the request URL
 * from a device identifier, the event oid, the last sync date and an optional user ident, then
 * blocks for up to eight seconds waiting for the response. Parsed notifications are saved through
 * saveObjectsUsingOldMethod. getLastNotificationSyncDate then derives the next "since" value from
 * the newest stored message. A shared AtomicBoolean serves as the cancellation flag, and each run
 * ends by sending a done message.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.Context;
import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationSync implements ISyncTask {

    private static final String TAG = "NotificationSync";

    /**
     * Cancellation flag supplied by the caller; interrupt() sets it, so any other holder of the
     * same instance also sees the cancel.
     */
    private final AtomicBoolean interrupt;
    private PushNotificationRecoveryManager recoveryManager;

    public NotificationSync(ISyncTaskCallback mTask, AtomicBoolean cancellationToken) {
        interrupt = cancellationToken;
        recoveryManager = new PushNotificationRecoveryManager();
    }

    /**
     * Initiate the sync without a messenger to notify on completion.
     */
    @Override
    public void sync() {
        sync(null);
    }

     /**
     * Initiate the sync, sending a done message to the given (nullable) messenger
     * on completion, regardless of success or failure.
     *
     * @param responseMessage A Messenger which should have a message sent to it on completion.
     */
    @Override
    public void sync(Messenger responseMessage) {

        String deviceIdentifier = null;

        //if no subscription id is available we fall back on an anonymous device identifier
        String subscriptionId = AppSetting.settingValueForName("apid");
        if (TextUtils.isEmpty(subscriptionId)) {
            // Without a stored subscription id, each run builds a new random identifier such as
            // "anonDevice-0.73…", so consecutive runs send different identifiers.
            deviceIdentifier = "anonDevice-"+ Math.random();
        } else {
            deviceIdentifier = subscriptionId;
        }

        String resourceOid = Event.getSelectedEventOid();
        String url = null;

        try {

            // Returning here is still inside the try, so the finally block sends the done message
            // even when no event is selected.
            if (resourceOid == null || resourceOid.length() < 1) return;

            String ident = User.getInstance().getIdent();
            String since = EventSetting.settingValueForName("notificationLastSyncDate");

            if (since == null) {
                // On the first sync there is no stored date, so the request asks for everything
                // since the epoch.
                since = DateUtility.formatDatetimeForRESTURL(new Date(0));
            }

            CompassUriBuilder builder  = NotificationSyncHelper.buildSubscribeNotificationUri(deviceIdentifier, resourceOid, "Event");
            builder.appendQueryParameter("since", since);

            if (!TextUtils.isEmpty(ident)) {
                builder.appendQueryParameter("ident", ident);
            }

            url = builder.build().toString();

            RequestFuture<String> futureResponse = RequestFuture.newFuture();

            NetworkQueue.CCStringRequest jsonRequest = new NetworkQueue.CCStringRequest(url,futureResponse, futureResponse);
            NetworkQueue.getInstance().addToRequestQueue(jsonRequest);

            // Blocks the calling thread; after 8000 ms a TimeoutException is thrown and logged
            // below, leaving the stored sync date unchanged.
            String response = futureResponse.get(8000L, TimeUnit.MILLISECONDS);

            // A cancel that arrives during the network wait drops the response before anything is
            // saved or the sync date moves.
            checkInterrupt();

            saveObjectsUsingOldMethod(response, resourceOid);

            // The watermark is read back from the database after saving, not from the response, so
            // it reflects whatever is newest locally.
            EventSetting.saveSettingValueForName(getLastNotificationSyncDate(), "notificationLastSyncDate", true);
            recoveryManager.checkForMissingPushNotifications(getLatestEventMessage());
        } catch (InterruptedException e) {
            //No worries here, no need to recover from this error
        } catch (ExecutionException e) {
            // Failures inside the request arrive wrapped in ExecutionException; only the message
            // is logged, without the throwable.
            CCLogger.error(TAG, "syncNotifications", String.format("Error trying to get notifications from server . Url = %s, Error message = %s", url, e.getMessage()));
        } catch (InstantiationException | JSONException | IllegalAccessException | TimeoutException  e) {
           CCLogger.error(TAG, "syncNotifications", String.format("Error trying to get notifications from server . Url = %s, Error message = %s", url, e.getLocalizedMessage()),e);
        } finally {
            // Runs on every path, including the early return, cancellation and errors;
            // responseMessage is null when called through sync().
            SyncTaskHelper.sendDoneMessage(this, responseMessage);
        }
    }

    /*
     * Throws an InterruptedException if we have received a cancellation request.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Marks the incoming notification as unread and stamps it with updater "C" before saving; a
     * row id of -1 from the save counts as failure.
     */
    private static boolean saveNotification(Notification notification) {
        notification.setNotificationState(Notification.NotificationState.UNREAD);
        notification.setUpdatedBy("C");
        long id = notification.saveWithUpdatedAt(new Date());
        return id != -1;
    }

    /**
     * Builds the next "since" value from the newest stored message plus one second in UTC, so that
     * message is not returned again. For example, created at 10:15:30 gives 10:15:31. With no
     * stored notifications, or no latest message, it falls back to the epoch.
     */
    private static String getLastNotificationSyncDate() {
        String lastSyncDate = null;
        long eventMessagesCount = getEventMessagesCount();
        if(eventMessagesCount > 0) {
            // The count is taken over Notification, while the latest row comes from
            // EventNotification ordered by received_at; the time used is that row's created-at
            // value.
            EventNotification lastMessage = getLatestEventMessage();
            if(lastMessage != null){
                Date receivedAt= lastMessage.getCreatedAt();
                //Add a second to the time we sync for to avoid getting the last message again.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(receivedAt);
                calendar.add(Calendar.SECOND, 1);
                lastSyncDate = DateUtility.formatDatetimeForRESTURL(calendar.getTime());
            }
        }
        if (StringUtility.isNullOrEmpty(lastSyncDate)) {
            lastSyncDate = DateUtility.formatDatetimeForRESTURL(new Date(0));
        }

        return lastSyncDate;
    }

    private static long getEventMessagesCount() {
        return SyncObject.getCount(Notification.class);
    }

    public static EventNotification getLatestEventMessage() {
        String orderBy = String.format("%s DESC", "received_at");
        // Loads every matching row sorted newest first and keeps only the first; returns null when
        // there are none.
        List<EventNotification> events = EventNotification.findByCriteria(EventNotification.class, null, orderBy);
        return !events.isEmpty() ? events.get(0) : null;
    }

    /**
     * The response may deserialize to a list or to a single Notification; only the list path
     * notifies content observers, and only when every new item saved.
     */
    private void saveObjectsUsingOldMethod(String responseString, String resourceOid) throws JSONException, IllegalAccessException, InstantiationException, InterruptedException {

        JSONArray response = JSONArrayInstrumentation.init(responseString);

        Object objectFromJSON = ObjectJSONSerializer.deserializeJSONObject(response);
        boolean saveSuccessful = true;
        if(objectFromJSON instanceof List) {

            //if the response is empty
            if (((List)objectFromJSON).isEmpty()) {
                return;
            }

            // Only the first element's type is checked before the whole list is treated as
            // notifications; a list starting with anything else is ignored without logging.
            if (((List) objectFromJSON).get(0) instanceof Notification) {
                for (Notification notification : (List<Notification>) objectFromJSON) {
                    // Checked per item, so a cancel mid-list leaves earlier items saved, stops the
                    // rest, and skips both the change notification and the sync-date update.
                    checkInterrupt();
                    try {
                        // Notifications whose oid is already stored are skipped, so re-delivered
                        // items do not create duplicate rows.
                        if (!notificationExists(notification)) {
                            // The non-short-circuit & keeps calling saveNotification after an
                            // earlier failure, so later items are still saved once the flag is
                            // false.
                            saveSuccessful = saveSuccessful & saveNotification(notification);
                        }
                    } catch (Exception e) {
                        // A failing item is logged and marks the batch unsuccessful, but the loop
                        // continues with the next one.
                        CCLogger.error(TAG, "syncNotifications",String.format("Error in saving notification from response. Response = %s, Error message = %s", objectFromJSON, e.getLocalizedMessage()), e);
                        saveSuccessful = false;
                    }
                }
                if (saveSuccessful) {
                    Uri uri = EventContentProvider.buildEntityUri(resourceOid, "notifications").build();
                    Context context = ApplicationDelegate.getContext();
                    // Tells observers of this event's notifications URI to reload; this is skipped
                    // if any save failed.
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        } else if (objectFromJSON instanceof Notification) {
            try {
                if (!notificationExists((Notification)objectFromJSON)) {
                    // The save result is ignored here, and no change notification is sent for a
                    // single object.
                    saveNotification((Notification)objectFromJSON);
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "syncNotifications",String.format("Error in saving notification from response. Response = %s, Error message = %s", objectFromJSON, e.getLocalizedMessage()), e);
            }
        } else {
            CCLogger.error(TAG, "syncNotifications",String.format("Unknown type of notification response. response = %s", objectFromJSON));

        }

    }

    /**
     * Lookup is by oid only; any stored row with that oid counts as existing.
     */
    private boolean notificationExists(Notification notification) {
        Notification existing = SyncObject.findFirstByOid(Notification.class, notification.getOid());
        return existing != null;
    }
 }
