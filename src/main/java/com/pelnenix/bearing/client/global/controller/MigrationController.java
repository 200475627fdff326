package com.pelnenix.bearing.client.global.controller;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;

/**
 * Brings a downloaded event's databases up to the app's schema before the event opens.
 */
public final class MigrationController {

    private MigrationController() {
    }

    /** Migrates the event's content; true when it succeeded. Runs off the main thread. */
    public static boolean doMigrateEventContent(String eventOid) {
        // Only SUCCESS gives true; every other status counts as failure, and the caller learns
        // nothing more about which it was.
        return EventMigrationTask.newInstance(eventOid).migrateEvent()
                == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
    }
}
