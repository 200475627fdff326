/*
 * Exercises the database layer end to end: the app database served by AppContentProvider, and
 * event databases built on disk from the event schema script, then opened, migrated, upgraded or
 * refused and served by AttachmentsContentProvider. Every test goes through the StorageManager
 * singleton, whose static event oid chooses which event database DBContextType.EVENT queries
 * reach. A test must write and close the event file before setting that oid, so that the first
 * query opens it through StorageManager. The @Before method registers both providers, and the
 * @After method closes both databases and clears the oid, so no test sees another's open database.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.dao.DbUtils;
import net.sqlcipher.database.SQLiteDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLayerTest {

    private static final String EVENT = "evt1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance from the singleton; it picks the app or the current event
     * database by the DBContextType passed to each call.
     */
    private final DatabaseQueryHelper queries = StorageManager.getInstance().getDatabaseQueryHelper();

    @Before
    public void registerProviders() {
        Robolectric.setupContentProvider(AppContentProvider.class, AppContentProvider.AUTHORITY);
        Robolectric.setupContentProvider(AttachmentsContentProvider.class, AttachmentsContentProvider.AUTHORITY);
    }

    @After
    public void closeDatabases() {
        StorageManager.getInstance().closeAppDatabase();
        StorageManager.getInstance().closeEventDatabase(EVENT);
        StorageManager.setEventDatabaseOid(null);
    }

    /**
     * The only test that opens the app database. Its path is fixed when DatabaseHelper loads
     * (DatabaseHelper.APP_DB_FULL_PATH), as on a device, where the data folder never moves; but
     * Robolectric gives each test a new data folder, where the bundled copy lands, so the fixed
     * path is linked to that copy.
     */
    @Test
    public void appDatabaseComesFromTheBundleAndAppContentProviderServesItsEvents() throws IOException {
        Path fixed = new File(DatabaseHelper.APP_DB_FULL_PATH).toPath();
        Path copy = new File(DatabaseHelper.getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3").toPath();
        // Links only when the fixed path differs from where the copy lands and nothing is there
        // yet; NOFOLLOW_LINKS makes a leftover link count as present, so createSymbolicLink is not
        // tried over it.
        boolean linked = !fixed.equals(copy) && !Files.exists(fixed, LinkOption.NOFOLLOW_LINKS);
        if (linked) {
            Files.createDirectories(fixed.getParent());
            Files.createSymbolicLink(fixed, copy);
        }
        try {
            readAppDatabaseThroughAppContentProvider();
        } finally {
            if (linked) {
                // The app database is closed before its link is removed, so no open handle is left
                // on a path that no longer exists.
                StorageManager.getInstance().closeAppDatabase();
                Files.delete(fixed);
            }
        }
    }

    private void readAppDatabaseThroughAppContentProvider() {
        // The first query opens the app database, which places the bundled copy that the link
        // points to.
        assertTrue(queries.isTableExists("events", DBContextType.APP));
        assertTrue(new File(DatabaseHelper.APP_DB_FULL_PATH).exists());
        queries.insertOrThrow(DBContextType.APP, "events", null, event("e1", "Expo"));
        // The apostrophe checks that the name passes unchanged through the insert and back through
        // the provider.
        queries.insertOrThrow(DBContextType.APP, "events", null, event("e2", "O'Brien Summit"));

        ContentResolver resolver = context.getContentResolver();
        // Projection and sort order are passed to the provider; both inserted events come back.
        try (Cursor all = resolver.query(AppContentProvider.getEventsUri(), new String[]{"oid", "name"}, null, null, "name")) {
            assertEquals(2, all.getCount());
        }
        // Appending the oid to the events Uri narrows the query to one row: e2, the only row with
        // that oid.
        Uri one = AppContentProvider.getEventsUri().buildUpon().appendPath("e2").build();
        try (Cursor c = resolver.query(one, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("O'Brien Summit", c.getString(c.getColumnIndex("name")));
        }
    }

    @Test
    public void eventDatabaseFromTheServerOpensAndTheMigrationsAddTheAndroidViews() {
        File file = serverEventDatabase(EVENT);
        StorageManager.setEventDatabaseOid(EVENT);

        // The event schema is already there, so only the Android views are new.
        assertEquals(MigrationStatus.SUCCESS, EventDatabaseMigrationUtility.migrate(context, EVENT));
        assertEquals(MigrationStatus.SUCCESS, EventDatabaseMigrationUtility.migrate(context, EVENT, new MigrationSpec.NativeSpec()));
        // No file named after the database plus ".copy" is left beside it after a successful run.
        assertFalse(new File(file.getPath() + ".copy").exists());
        // Nothing from NativeSpec remains pending, so a further run would have no scripts to
        // apply.
        assertTrue(new EventDatabaseMigrationUtility(context, EVENT, new MigrationSpec.NativeSpec()).getMigrationScriptsToRun().isEmpty());

        // A row written straight into activities is visible through a_v_schedule_activity_tracks,
        // so the view exists and reads from that table.
        queries.execSQL("INSERT INTO activities (oid, name, start_datetime) VALUES ('a1', 'Keynote', '2017-01-02 09:00:00')");
        List<ContentValues> rows = queries.resultsForQuery("SELECT oid, name FROM a_v_schedule_activity_tracks");
        assertEquals(1, rows.size());
        assertEquals("Keynote", rows.get(0).getAsString("name"));
    }

    /** A database made before the attendee columns existed gets them, and its attendees are synced afresh. */
    @Test
    public void olderEventDatabaseIsUpgradedOnOpen() {
        // Tables are built by hand without the newer columns: attendees without
        // visible_on_attendee_list and sort_index, organizations without
        // lead_retrieval_survey_oid.
        SQLiteDatabase db = createEventDatabaseFile(EVENT);
        db.execSQL("CREATE TABLE attendees (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255))");
        db.execSQL("INSERT INTO attendees (oid) VALUES ('p1')");
        db.execSQL("CREATE TABLE event_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255), attribute_name varchar(255))");
        db.execSQL("INSERT INTO event_settings (oid, attribute_name) VALUES ('s1', 'attendeesLastSyncDate'), ('s2', 'theme')");
        db.execSQL("CREATE TABLE organizations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255))");
        // Closed before the oid is set, so the upgrade happens when StorageManager opens the file,
        // not here.
        db.close();
        StorageManager.setEventDatabaseOid(EVENT);

        // This first query opens the event database and triggers the upgrade; the old attendee p1
        // is gone.
        assertTrue(queries.resultsForQuery("SELECT * FROM attendees").isEmpty());
        assertTrue(columns("attendees").containsAll(Arrays.asList("visible_on_attendee_list", "sort_index")));
        assertTrue(columns("organizations").contains("lead_retrieval_survey_oid"));
        // Of the two settings only 'theme' survives; 'attendeesLastSyncDate' was removed, which is
        // what lets attendees sync from scratch.
        List<ContentValues> settings = queries.resultsForQuery("SELECT attribute_name FROM event_settings");
        assertEquals(1, settings.size());
        assertEquals("theme", settings.get(0).getAsString("attribute_name"));
    }

    @Test
    public void attachmentsProviderInsertsQueriesAndDeletesInTheOpenEventOnly() {
        serverEventDatabase(EVENT);
        StorageManager.setEventDatabaseOid(EVENT);
        ContentResolver resolver = context.getContentResolver();
        Uri attachments = AttachmentsContentProvider.getUri(EVENT).build();

        // Insert answers with the collection Uri plus the new row's oid.
        assertEquals(Uri.withAppendedPath(attachments, "t1"), resolver.insert(attachments, attachment("t1", "ticket", "2017-01-01")));
        resolver.insert(attachments, attachment("t2", "ticket", "2017-01-03"));
        resolver.insert(attachments, attachment("v1", "visa", "2017-01-02"));
        // Filtered by kind "ticket", two rows match; t2, whose updated_at of 2017-01-03 is later
        // than t1's 2017-01-01, comes back first.
        try (Cursor tickets = AttachmentsContentProvider.defaultQuery(resolver, EVENT, "ticket", true)) {
            assertEquals(2, tickets.getCount());
            tickets.moveToFirst();
            assertEquals("t2", tickets.getString(tickets.getColumnIndex("oid")));
        }

        // Deleting by the oid Uri removes one row, leaving t2 and v1, which the unfiltered query
        // below counts.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(attachments, "t1"), null, null));
        try (Cursor all = AttachmentsContentProvider.defaultQuery(resolver, EVENT, null, false)) {
            assertEquals(2, all.getCount());
        }
        // Another event's Uri reaches no database.
        assertNull(resolver.query(AttachmentsContentProvider.getUri("other").build(), null, null, null, null));
    }

    @Test
    public void missingUnnamedOrCorruptEventDatabaseGivesNoDatabase() throws IOException {
        // A null oid yields no path and no open helper, rather than an exception.
        assertNull(DatabaseHelper.getEventDBFullPathForOid(null));
        assertFalse(DatabaseHelper.databaseFileExists("missing"));
        assertNull(StorageManager.getInstance().getEventDatabaseOpenHelper(new DBContext.EventDb(null)));

        StorageManager.setEventDatabaseOid("missing");
        // The oid names an event with no file, so no database is opened and none is created.
        assertNull(StorageManager.getInstance().getWritableDatabase());
        assertNull(new EventDatabaseOpenHelper(context, "missing").openWritableDatabase(null));
        assertEquals(MigrationStatus.GENERAL_ERROR, EventDatabaseMigrationUtility.migrate(context, "missing"));

        // A file that is no database opens as none either, whatever the key.
        File corrupt = new File(DatabaseHelper.getEventDBFullPathForOid("corrupt"));
        corrupt.getParentFile().mkdirs();
        // Plain text written where the database file goes, so opening fails at the file format,
        // not for lack of a file.
        Files.write(corrupt.toPath(), "not a database".getBytes());
        assertNull(new EventDatabaseOpenHelper(context, "corrupt").openWritableDatabase(DatabaseHelper.getLegacyDatabasePassword()));
        assertEquals(MigrationStatus.GENERAL_ERROR, EventDatabaseMigrationUtility.migrate(context, "corrupt"));
        // Closes anything StorageManager holds for "corrupt" before the next test runs.
        StorageManager.getInstance().closeEventDatabase("corrupt");
    }

    /** A script that fails puts the database file back as it was before the run. */
    @Test
    public void failedMigrationRestoresTheDatabase() {
        File file = serverEventDatabase(EVENT);
        // Reopened directly, bypassing StorageManager, to plant a conflicting table before any
        // migration runs.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), "", null);
        // A table where the Android views go: their script cannot drop it as a view.
        db.execSQL("CREATE TABLE a_v_schedule_activity_tracks (oid varchar(255))");
        db.close();
        StorageManager.setEventDatabaseOid(EVENT);

        // The NativeSpec run fails on the planted table and reports GENERAL_ERROR.
        assertEquals(MigrationStatus.GENERAL_ERROR, EventDatabaseMigrationUtility.migrate(context, EVENT, new MigrationSpec.NativeSpec()));
        assertTrue(file.exists());
        // The file is still in place and no ".copy" is left beside it.
        assertFalse(new File(file.getPath() + ".copy").exists());

        // Closing makes the next query reopen the file from disk, so the checks below see what was
        // restored.
        StorageManager.getInstance().closeEventDatabase(EVENT);
        // The android_view_migrations table is absent and the planted table remains, so the file
        // is as it was before the run, and the one script is still pending.
        assertFalse(queries.isTableExists("android_view_migrations", DBContextType.EVENT));
        assertTrue(queries.isTableExists("a_v_schedule_activity_tracks", DBContextType.EVENT));
        assertEquals(1, new EventDatabaseMigrationUtility(context, EVENT, new MigrationSpec.NativeSpec()).getMigrationScriptsToRun().size());
    }

    private List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        for (ContentValues column : queries.resultsForQuery("PRAGMA table_info(" + table + ")")) {
            names.add(column.getAsString("name"));
        }
        return names;
    }

    /**
     * An event database as the server makes it and the download puts it in place: the event schema
     * of assets/migrations.
     */
    public static File serverEventDatabase(String eventOid) {
        // Creates the folder and an empty database file, then runs the event schema script from
        // the app's assets on it.
        SQLiteDatabase db = createEventDatabaseFile(eventOid);
        try {
            DbUtils.executeSqlScript(RuntimeEnvironment.getApplication(), new SQLCipherDatabase(db),
                    "migrations/2017010100_event_schema.sql", true);
        } catch (IOException e) {
            // Turned into an AssertionError so callers need no throws clause and a missing script
            // fails the test.
            throw new AssertionError(e);
        }
        // Closed so that the code under test opens the file itself, through StorageManager.
        db.close();
        return new File(DatabaseHelper.getEventDBFullPathForOid(eventOid));
    }

    private static SQLiteDatabase createEventDatabaseFile(String eventOid) {
        // The event's folder is made first, since SQLite cannot create a database file in a folder
        // that does not exist.
        new File(DatabaseHelper.getEventDBDirForOid(eventOid)).mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getEventDBFullPathForOid(eventOid), "", null);
    }

    private static ContentValues event(String oid, String name) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        return values;
    }

    private static ContentValues attachment(String oid, String kind, String updatedAt) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("kind", kind);
        values.put("updated_at", updatedAt);
        return values;
    }
}
