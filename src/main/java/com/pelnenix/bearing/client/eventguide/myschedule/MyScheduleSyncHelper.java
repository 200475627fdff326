/*
 * Sends the user's schedule changes to the server through one shared CompassHubHandler: item
 * updates, additions and deletions, and invitee additions and updates. Each request URL comes from
 * a CompassUriBuilder URL type plus encoded path segments such as the item or invitee oid. Most
 * calls do nothing remotely when the user is not authenticated, but item creation is sent without
 * that check. Deletion removes the local item after the server step, whether or not a request was
 * sent.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

public class MyScheduleSyncHelper {
    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();

    /**
     * One handler instance is shared by every call in this class and by all callers.
     */
    private static CompassHubHandler handler = new CompassHubHandler();

    /** True when the selected event keeps its appointments in an external system. */
    public static boolean isExternalAppointmentMode() {
        Event event = Event.getSelectedEvent();
        return event != null && "external".equals(event.getAppointmentMode());
    }

    /**
     * Does nothing at all when unauthenticated. The URL is the update-item base with the item's
     * oid appended as one encoded segment.
     */
    public static void updateScheduleItem(ScheduleItem item) {
        if (AuthenticationHelper.isAuthenticated()) {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL).appendEncodedPath(item.getOid()).toString();
            handler.doUpdate(url, item, null, true);
        }
    }

    public static void addToSchedule(ScheduleItem item) {
        addToSchedule(item, null);
    }

    /**
     * Builds the add-item URL with no path segments, since the item travels in the body. The
     * callback may be null, as the one-argument overload passes.
     */
    public static void addToSchedule(ScheduleItem item, HttpClientResultCallback callback) {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL).toString();
        handler.doCreate(url, item, callback);
    }

    /**
     * Returns true without any request when unauthenticated; otherwise it returns the handler's
     * result. The URL path is the item oid, then "schedule_item_invitees", then the invitee oid.
     */
    public static boolean updateInvitee(ScheduleItemInvitee scheduleItemInvitee) {
        boolean status = true;
        if (AuthenticationHelper.isAuthenticated()) {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL).appendEncodedPath(scheduleItemInvitee.getScheduleItemOID()).appendEncodedPath("schedule_item_invitees").appendEncodedPath(scheduleItemInvitee.getOid()).toString();
            status = handler.doUpdate(url, scheduleItemInvitee, null, true);
        }
        return status;
    }

    /**
     * Uses the same path as updateInvitee but stops at "schedule_item_invitees", because a new
     * invitee is posted to the collection rather than to its own oid.
     */
    public static void addToInvitees(ScheduleItemInvitee scheduleItemInvitee) {
        if (AuthenticationHelper.isAuthenticated()) {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL).appendEncodedPath(scheduleItemInvitee.getScheduleItemOID()).appendEncodedPath("schedule_item_invitees").toString();
            handler.doCreate(url, scheduleItemInvitee);
        }
    }

    /**
     * Returns true when unauthenticated, because no request is sent; otherwise it returns
     * doDelete's result.
     */
    public static boolean deleteFromSchedule(ScheduleItem item) {
        boolean status = true;
        if (AuthenticationHelper.isAuthenticated()) {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL).appendEncodedPath(item.getOid()).toString();
            status = handler.doDelete(url, item);
        }

        // Runs in both branches, so the local item is removed even when no server delete was sent
        // or the delete reported failure.
        item.delete();
        return status;
    }

}
