package com.pelnenix.bearing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * From the start, as a user would: tap an event in the directory, allow storage, get its guide;
 * signed in, its attendees show by name and My Travel only the user's own travel data.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDownloadTest {

    private static final String WINTER_FIELD_MEETING = "E0000000000000000000000000000002";

    @Before
    public void startBackend() throws Exception {
        // The downloading screen binds EventDownloadService, as the system would bind it.
        System.setProperty("robolectric.bindRealServices", "true");
        // A relative path, resolved against the working directory the tests run in.
        BackendStandIn.start(new File("src/test/start/data"));
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
        // Cleared so that later test classes do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void aTapOnAPublicEventInTheDirectoryDownloadsItAndOpensItsGuide() throws Exception {
        Launcher launcher = new Launcher();
        launcher.launch();
        // The directory first asks whether to switch push notifications on.
        launcher.tap("OK");
        launcher.tap("Winter Field Meeting");
        launcher.tap("Continue");
        // Returns the activity that opens once storage permission is granted.
        Activity guide = launcher.grantPermissions();

        assertEquals(EventGuideController.class, guide.getClass());
        assertEquals(WINTER_FIELD_MEETING, Event.getSelectedEvent().getOid());
        // The app database must mark exactly this event as downloaded.
        try (Cursor downloaded = guide.getContentResolver().query(AppContentProvider.getEventsUri(),
                new String[]{"oid"}, "is_downloaded = ?", new String[]{"1"}, null)) {
            assertTrue(downloaded.moveToFirst());
            assertEquals(WINTER_FIELD_MEETING, downloaded.getString(0));
        }

        // The download holds the event's content only: the attendees come from the directory (by
        // name), the travel data from the signed-in user's own attachments.
        Screens.signIn(WINTER_FIELD_MEETING, "ada@example.org", "fieldwork");
        List<String> attendees = Launcher.visibleTexts(launcher.open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://attendees")));
        // The list is used as the failure message, so a failure shows what was on screen.
        assertTrue(attendees.toString(), attendees.containsAll(List.of("Ada Nilsen", "Ingrid Solberg")));
        List<String> travel = Launcher.visibleTexts(launcher.open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://travelData")));
        assertTrue(travel.toString(), travel.contains("SK 4035"));
        // A flight that must not show in this user's My Travel.
        assertFalse(travel.contains("DY 381"));
    }
}
