package com.pelnenix.bearing.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the screens that show a session's registration (the session detail page, the schedule's
 * date spinner) that the user's schedule changed.
 */
public class SessionRegistrationState {

    public static final String ACTION_SCHEDULE_ITEMS_CHANGED = "com.pelnenix.schedule.scheduleItemsChanged";
    public static final String EXTRA_CHANGE_TYPE = "changeType";
    public static final String EXTRA_CHANGED_OID = "changedOid";
    public static final String CHANGE_SESSIONS_ADDED = "sessionsAdded";
    public static final String CHANGE_SESSIONS_REMOVED = "sessionsRemoved";

    /**
     * Only static members; never instantiated.
     */
    private SessionRegistrationState() {
    }

    /**
     * Broadcasts (locally) that the session was added to the schedule (added true) or removed from
     * it, with the session's oid.
     */
    public static void sendAddRemoveBroadcast(boolean added, String sessionOid) {
        Intent intent = new Intent(ACTION_SCHEDULE_ITEMS_CHANGED);
        // Receivers tell adding from removing by this extra: "sessionsAdded" or "sessionsRemoved".
        intent.putExtra(EXTRA_CHANGE_TYPE, added ? CHANGE_SESSIONS_ADDED : CHANGE_SESSIONS_REMOVED);
        intent.putExtra(EXTRA_CHANGED_OID, sessionOid);
        // A local broadcast reaches only receivers registered with this app's
        // LocalBroadcastManager, such as an ObservedViewModel whose filter names this action.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
