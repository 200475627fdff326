package com.pelnenix.bearing.client.eventguide;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import de.greenrobot.dao.DbUtils;
import net.sqlcipher.database.SQLiteDatabase;

/** The event databases the screen tests open, made as a download leaves them. */
public final class EventDatabases {

    /**
     * A holder of static helpers, not to be instantiated.
     */
    private EventDatabases() {
    }

    /**
     * Opens the event's database as after a download: the server's database (the event schema
     * with these rows) is in place, then both migrations run.
     */
    public static void openAsDownloaded(String eventOid, String... rows) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new File(DatabaseHelper.getEventDBDirForOid(eventOid)).mkdirs();
        // The database folder outlives a test, so each test starts from a new file.
        new File(DatabaseHelper.getEventDBFullPathForOid(eventOid)).delete();
        // The schema script, then the given rows, build the file as the server's database arrives.
        SQLiteDatabase server = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getEventDBFullPathForOid(eventOid), "", null);
        DbUtils.executeSqlScript(context, new SQLCipherDatabase(server), "migrations/2017010100_event_schema.sql", true);
        // Each row is a full SQL statement, run in the given order after the schema.
        for (String row : rows) {
            server.execSQL(row);
        }
        server.close();
        // StorageManager is pointed at this event before either migration runs.
        StorageManager.setEventDatabaseOid(eventOid);
        // The default migration runs first and the native one after it. The || means the native
        // one is skipped when the first fails, and either failure throws.
        if (EventDatabaseMigrationUtility.migrate(context, eventOid) != MigrationStatus.SUCCESS
                || EventDatabaseMigrationUtility.migrate(context, eventOid, new MigrationSpec.NativeSpec()) != MigrationStatus.SUCCESS) {
            throw new IllegalStateException("event database did not open");
        }
    }
}
