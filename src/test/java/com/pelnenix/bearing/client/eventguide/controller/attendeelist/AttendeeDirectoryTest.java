/*
 * Checks that attendee JSON files written into a temporary folder, served by BackendStandIn and
 * pulled in by AttendeeSync, end up in the event database and on the attendee list screen. setUp
 * writes the event and attendee files, starts BackendStandIn over them, selects the event and
 * opens its database. tearDown undoes those steps in reverse, so the next test starts with no open
 * database and no selected event. Each test starts a sync and then calls runUntil, which runs the
 * main looper until the AsyncTask pool is idle and the test's condition holds, because the sync
 * and the list loading finish off the test thread.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.pelnenix.bearing.client.eventguide.EventDatabases;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.standin.BackendStandIn;
import com.pelnenix.bearing.start.Launcher;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The attendee directory of the stand-in, synced into the event database by AttendeeSync, shows on
 * the attendee list (bearing://attendees) by name, and a search of two letters narrows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeDirectoryTest {
    /**
     * This oid ties together the events/<oid> folder the backend reads, the selected Event, and
     * the database opened in setUp and closed in tearDown.
     */
    private static final String EVENT_OID = "evt-directory";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("data");
        write(new File(data, "events.json"), "[{\"oid\": \"" + EVENT_OID + "\", \"name\": \"Harbour Summit\","
                + " \"start_date\": \"2026-12-14\", \"end_date\": \"2026-12-15\", \"time_zone\": \"Europe/Oslo\"}]");
        // Three attendees: one with an organization, whose name the first test expects on screen;
        // one whose full name contains "Ho"; and one with names only. The search in the first test
        // depends on exactly one of these full names containing "Ho".
        write(new File(data, "events/" + EVENT_OID + "/attendees.json"), "["
                + "{\"oid\": \"att-ada\", \"ident\": \"ada\", \"first_name\": \"Ada\", \"last_name\": \"Lovelace\","
                + " \"organization_name\": \"Analytical Engines\", \"messaging_id\": \"usr-ada\"},"
                + "{\"oid\": \"att-grace\", \"ident\": \"grace\", \"first_name\": \"Grace\", \"last_name\": \"Hopper\","
                + " \"organization_name\": \"Navy\", \"city\": \"Arlington\"},"
                + "{\"oid\": \"att-alan\", \"ident\": \"alan\", \"first_name\": \"Alan\", \"last_name\": \"Turing\"}]");
        // Started only after both files exist. The second test rewrites the attendee file after
        // this call and still expects all of its entries to be synced.
        BackendStandIn.start(data);

        // Selects an event built from the same fields as events.json, so the sync works on
        // EVENT_OID without a download step.
        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("start_date", "2026-12-14").put("end_date", "2026-12-15").put("time_zone", "Europe/Oslo")));
        // Opens the event's database as if the event had been downloaded. tearDown closes it under
        // the same oid.
        EventDatabases.openAsDownloaded(EVENT_OID);
    }

    @After
    public void tearDown() {
        // Closes the database before clearing the stored oid and the selected event, the reverse
        // of setUp, and only then stops the backend.
        StorageManager.getInstance().closeEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
        BackendStandIn.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are needed for the nested events/<oid>/attendees.json path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until background work ends and the condition holds. */
    private static void runUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Caps the wait at 20 seconds, so a condition that never holds ends in an AssertionError
        // instead of a hang.
        long deadline = System.currentTimeMillis() + 20_000;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (System.currentTimeMillis() < deadline) {
            // Runs the main-thread work that background tasks have posted. The test thread has to
            // run this work itself.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition alone is not enough, because tasks that are still active or queued
            // could post more UI work. The second idle runs whatever the last task posted.
            if (done.getAsBoolean() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void syncedDirectoryListsAttendeesByNameAndSearchNarrowsIt() throws Exception {
        // runUntil waits for the sync's running flag to clear, so the database is filled before
        // the list opens.
        new AttendeeSync().sync();
        runUntil(() -> !AttendeeSync.isSyncRunning());

        // Opens the list through its url as a VIEW intent. setup() brings the activity to the
        // resumed state.
        Activity screen = Robolectric.buildActivity(CustomListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://attendees"))).setup().get();
        // Waits for one name, then checks the others at once, so all of them must be on screen by
        // the time this one appears.
        runUntil(() -> Launcher.visibleTexts(screen).contains("Grace Hopper"));
        List<String> texts = Launcher.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Ada Lovelace"));
        assertTrue(texts.toString(), texts.contains("Alan Turing"));
        assertTrue(texts.toString(), texts.contains("Analytical Engines"));

        ((EditText) screen.findViewById(R.id.attendee_list_search)).setText("Ho");
        // Waiting for a name without "Ho" to disappear shows the filter has been applied. After
        // that the matching attendee must remain and the other non-matching one must be gone.
        runUntil(() -> !Launcher.visibleTexts(screen).contains("Ada Lovelace"));
        texts = Launcher.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Grace Hopper"));
        assertFalse(texts.toString(), texts.contains("Alan Turing"));
    }

    /** The stand-in pages the directory by 50: a sync fetches the pages the first one names. */
    @Test
    public void syncStoresEveryPageOfALargeDirectory() throws Exception {
        // 60 entries against a page size of 50 put att-50 on the first page and att-60 only on the
        // second. Finding both in the database shows the second page was fetched.
        JSONArray guests = new JSONArray();
        for (int i = 1; i <= 60; i++) {
            guests.put(new JSONObject().put("oid", "att-" + i).put("ident", "guest" + i)
                    .put("first_name", "Guest").put("last_name", "No " + i));
        }
        // Overwrites the attendee file from setUp at the same path, after the backend has started.
        write(new File(folder.getRoot(), "data/events/" + EVENT_OID + "/attendees.json"), guests.toString());

        new AttendeeSync().sync();
        runUntil(() -> !AttendeeSync.isSyncRunning());

        assertNotNull(SyncObject.findFirstByOid(Attendee.class, "att-50"));
        assertNotNull(SyncObject.findFirstByOid(Attendee.class, "att-60"));
    }

    /** A sync interrupted before it starts does not keep later syncs from running. */
    @Test
    public void syncRunsAfterAnInterruptedOne() throws Exception {
        // With the flag already true, sync() has to throw InterruptedException. If it returns
        // normally, the test fails.
        try {
            new AttendeeSync(new AtomicBoolean(true)).sync();
            throw new AssertionError("not interrupted");
        } catch (InterruptedException expected) {
        }

        // A plain sync must then complete and store an attendee from setUp's file. This shows the
        // interrupted call does not block it.
        new AttendeeSync().sync();
        runUntil(() -> !AttendeeSync.isSyncRunning());
        assertNotNull(SyncObject.findFirstByOid(Attendee.class, "att-grace"));
    }
}
