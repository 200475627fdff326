package com.pelnenix.bearing.client.account;

import android.content.ContentResolver;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Puts the stored user back in the logged-out state: for the whole app, or for one event.
 */
public class LogOutCleanupManager {

    /** The event tables the user's syncs fill for the user: contacts and their shares, schedule items, appointment invitees, travel data. */
    private static final String[] USER_TABLES = {"contacts", "schedule_items", "schedule_item_invitees", "attachments"};

    /**
     * Drops the app-level token and the stored user info.
     */
    public void clean() {
        // Reload runs last, after the token and the cached profile are dropped, so it starts from
        // the cleared state.
        AuthenticationHelper.clearAccessToken();
        // A null oid stands for the app-level profile; clean(String) passes the event's oid
        // instead.
        User.getInstance().clearCachedProfile(null);
        User.getInstance().reload();
    }

    /**
     * Drops the event's user profile (its own token), the cached user and what the user's syncs
     * filled in the event's database, so the next user's sync fills theirs. A null or empty oid
     * cleans nothing.
     */
    public void clean(String eventOid) {
        if (eventOid == null || eventOid.isEmpty()) {
            return;
        }
        // The event's tables are emptied before its profile goes, and reload again runs after
        // both.
        clearUserData(eventOid);
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        User.getInstance().reload();
    }

    /** Empties the user's tables of the event when its database is the open one, and tells the lists over them. */
    private void clearUserData(String eventOid) {
        // Only the open event database is emptied; for any other event just its profile and cached
        // user are dropped.
        if (!eventOid.equals(StorageManager.getEventDatabaseOid())) {
            return;
        }
        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // Each table's lists are told right after that table is emptied.
        for (String table : USER_TABLES) {
            db.deleteAll(DBContextType.EVENT, table);
            EventContentProvider.notifyForTableDeletion(table, eventOid, resolver);
        }
        // Lists watching the contacts entity URI and the attachments provider's URI are told too.
        resolver.notifyChange(EventContentProvider.buildEntityUri(eventOid, "contacts").build(), null);
        resolver.notifyChange(AttachmentsContentProvider.getUri(eventOid).build(), null);
    }
}
