package com.pelnenix.bearing.client.eventguide.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadTask;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.LeadScanController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.standin.BackendStandIn;
import com.pelnenix.bearing.start.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

/** While the guide is open, the event's sync brings the backend's changes into its database. */
@RunWith(RobolectricTestRunner.class)
public class GuideSyncTest {

    /**
     * Names the event in events.json and the events/<oid> folder, and is checked against the event
     * carried by the beacon service intent.
     */
    private static final String EVENT_OID = "E1800000000000000000000000000001";
    /**
     * Creation and update stamp of every row served before the download; rows changed afterwards
     * carry a stamp from utc(), written in the same yyyy-MM-dd HH:mm:ss.SSS form.
     */
    private static final String LONG_AGO = "2026-01-05 09:00:00.000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File eventDir;

    @Before
    public void startBackend() throws Exception {
        // The event's own files live in events/<oid> under the served root, beside events.json.
        eventDir = new File(folder.getRoot(), "events/" + EVENT_OID);
        eventDir.mkdirs();
        // Time zone UTC keeps the served stamps and the event's own time zone the same.
        write(new File(folder.getRoot(), "events.json"), "[{\"oid\": \"" + EVENT_OID + "\", \"name\": \"Quay Days\","
                + " \"start_date\": \"2026-12-01\", \"end_date\": \"2027-12-31\", \"time_zone\": \"UTC\"}]");
        write(new File(eventDir, "activities.json"), "[" + session("act-1", "Opening talk", LONG_AGO, LONG_AGO) + ","
                + session("act-2", "Harbour walk", LONG_AGO, LONG_AGO) + "]");
        write(new File(eventDir, "people.json"), "[" + person("Ada", LONG_AGO) + "]");
        // themes.json carries the theme as a JSON string inside JSON, so its quotes are escaped:
        // {"theme" becomes {\"theme\".
        write(new File(eventDir, "themes.json"), "[{\"oid\": \"theme-1\", \"theme_json\": \""
                + theme("17,34,51").replace("\"", "\\\"") + "\", \"created_at\": \"" + LONG_AGO + "\", \"updated_at\": \"" + LONG_AGO + "\"}]");
        // Started last, so every file is in place before the first request.
        BackendStandIn.start(folder.getRoot());
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
    }

    @Test
    public void sessionsAndPeopleChangedOnTheBackendReachTheEventDatabaseWhileTheGuideIsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app started as the system starts it (the directory runs the startup work), the event
        // downloaded as the download service does it.
        new Launcher().launch();
        // The download task is a Runnable run on its own thread; waitFor polls until the thread
        // ends and idles the main looper meanwhile, so work the task posts there also runs.
        Thread download = new Thread(new EventDownloadTask(
                new EventDownloadRequest.Builder().eventOid(EVENT_OID).isUserInitiated(true).build(), null));
        download.start();
        waitFor(() -> !download.isAlive());
        // Reads back the event row the download stored and selects it before the first database
        // query.
        Event event = Event.findFirstByOid(Event.class, EVENT_OID);
        Event.setSelectedEvent(event);
        // The query sorts by name, so "Harbour walk" comes before "Opening talk".
        assertEquals(List.of("Harbour walk", "Opening talk"), sessionNames());

        // Changed on the backend after the download: one session renamed, one added, one deleted,
        // a person renamed, the theme's colour changed.
        String later = utc(new Date(System.currentTimeMillis() + 60_000));
        // act-1 keeps its creation stamp and gets a later update stamp, act-3 is new, and act-2 is
        // left out of the list.
        write(new File(eventDir, "activities.json"), "[" + session("act-1", "Opening keynote", LONG_AGO, later) + ","
                + session("act-3", "Closing panel", later, later) + "]");
        // Deleting act-2 needs this record naming its table and record oid, because leaving it out
        // of activities.json is not enough.
        write(new File(eventDir, "deleted_items.json"), "[{\"oid\": \"del-1\", \"entity_table_name\": \"activities\","
                + " \"entity_record_oid\": \"act-2\", \"updated_at\": \"" + later + "\"}]");
        write(new File(eventDir, "people.json"), "[" + person("Ada Augusta", later) + "]");
        // Unlike themes.json, theme.json holds the theme object itself, unescaped, with the new
        // colour 68,85,102.
        write(new File(eventDir, "theme.json"), theme("68,85,102"));

        // The event travels as a parcelable extra under the key the controllers read, and setup()
        // takes the activity through create, start and resume.
        EventGuideController guide = Robolectric.buildActivity(EventGuideController.class,
                new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event)).setup().get();

        // The guide's bar takes the synced theme's colour.
        waitFor(() -> sessionNames().equals(List.of("Closing panel", "Opening keynote"))
                && "Ada Augusta".equals(firstName())
                && barColour(guide) == Color.rgb(68, 85, 102));
        // getNextStartedService hands out the started service intents in order, and the loop skips
        // those for other services. If none is the beacon service, the loop ends at null and the
        // test fails on the next line.
        Intent beacons = shadowOf(app).getNextStartedService();
        while (beacons != null && !beacons.getComponent().getClassName().equals(BeaconMonitoringService.class.getName())) {
            beacons = shadowOf(app).getNextStartedService();
        }
        // The beacon service gets the same event under the same extra key as the guide.
        assertEquals(EVENT_OID, ((Event) beacons.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
    }

    @Test
    public void theLeadScannerWithoutAnActionBarOutlastsABigSyncRunningWhenItOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The event has only its oid; the scanner is opened without a download or a database.
        Event event = new Event();
        event.setOid(EVENT_OID);
        // The sync handler comes from the client singleton, so its state is the one the scanner
        // observes.
        SyncHandler sync = SynchronizationClient.getInstance().getSyncHandler();
        // A big sync unpacks as the lead scanner opens (it has no action bar to show the sync on),
        // then ends.
        sync.postSyncState(SyncObservable.STATE_BIG_SYNC_UNPACKING);
        // Idling runs the posted unpacking state on the main looper before the scanner exists, so
        // the scanner opens mid-sync.
        shadowOf(Looper.getMainLooper()).idle();
        LeadScanController scanner = Robolectric.buildActivity(LeadScanController.class,
                new Intent(app, LeadScanController.class).putExtra("com.pelnenix.activeEvent", event)).setup().get();
        // With no action bar there is nowhere to show the sync, which is the case under test.
        assertNull(scanner.getSupportActionBar());
        // The test passes if posting the idle state and running it throws nothing.
        sync.postSyncState(SyncObservable.STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String session(String oid, String name, String createdAt, String updatedAt) {
        // Start and end are fixed, so only oid, name and the two stamps differ between sessions.
        return "{\"oid\": \"" + oid + "\", \"name\": \"" + name + "\", \"start_datetime\": \"2026-12-14 10:00:00.000\","
                + " \"end_datetime\": \"2026-12-14 11:00:00.000\", \"created_at\": \"" + createdAt
                + "\", \"updated_at\": \"" + updatedAt + "\"}";
    }

    /** A theme colouring the guide's bar, as the app reads it: its colour resource's name, "r,g,b". */
    private static String theme(String rgb) {
        // The theme's nav_bar_background rgb string is the value barColour later reads back from
        // the toolbar.
        return "{\"theme\": {\"colors\": {\"nav_bar_background\": {\"rgb\": \"" + rgb + "\"}}, \"images\": {}}}";
    }

    private static int barColour(Activity guide) {
        Drawable background = guide.findViewById(R.id.toolbar).getBackground();
        // A background that is not a ColorDrawable yields 0. That can never equal the opaque
        // Color.rgb(68, 85, 102), so waitFor keeps polling.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private static String person(String firstName, String updatedAt) {
        return "{\"oid\": \"per-1\", \"first_name\": \"" + firstName + "\", \"last_name\": \"Lovelace\","
                + " \"created_at\": \"" + LONG_AGO + "\", \"updated_at\": \"" + updatedAt + "\"}";
    }

    private static List<String> sessionNames() {
        List<String> names = new ArrayList<>();
        // The sort gives a stable list to compare, whatever order the rows were written in.
        try (Cursor cursor = StorageManager.getInstance().getWritableDatabase()
                .rawQuery("SELECT name FROM activities ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    private static String firstName() {
        try (Cursor cursor = StorageManager.getInstance().getWritableDatabase()
                .rawQuery("SELECT first_name FROM people WHERE oid = ?", new String[]{"per-1"})) {
            // Gives null while no per-1 row exists, so the comparison in the waiting test just
            // stays false.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static String utc(Date date) {
        // Same pattern as LONG_AGO, pinned to UTC and the US locale so the digits do not depend on
        // the machine's settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper (network answers come in there) until the condition holds. */
    private static void waitFor(Supplier<Boolean> condition) throws Exception {
        // Polls for at most 60 seconds; past that, assertTrue fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.get()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads such as the download time to move on between
            // polls.
            Thread.sleep(50);
        }
    }
}
