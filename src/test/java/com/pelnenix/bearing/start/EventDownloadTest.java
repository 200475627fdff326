package com.pelnenix.bearing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        BackendStandIn.start(new File("src/test/start/data"));
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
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
        Activity guide = launcher.grantPermissions();

        assertEquals(EventGuideController.class, guide.getClass());
        assertEquals(WINTER_FIELD_MEETING, Event.getSelectedEvent().getOid());
        try (Cursor downloaded = guide.getContentResolver().query(AppContentProvider.getEventsUri(),
                new String[]{"oid"}, "is_downloaded = ?", new String[]{"1"}, null)) {
            assertTrue(downloaded.moveToFirst());
            assertEquals(WINTER_FIELD_MEETING, downloaded.getString(0));
        }

        // The download holds the event's content only: the attendees come from the directory (by
        // name), the travel data from the signed-in user's own attachments.
        signIn("ada@example.org", "fieldwork");
        List<String> attendees = Launcher.visibleTexts(launcher.open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://attendees")));
        assertTrue(attendees.toString(), attendees.containsAll(List.of("Ada Nilsen", "Ingrid Solberg")));
        List<String> travel = Launcher.visibleTexts(launcher.open(new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://travelData")));
        assertTrue(travel.toString(), travel.contains("SK 4035"));
        assertFalse(travel.contains("DY 381"));
    }

    /** Signs in to the event as its login page and the app do: the page's code traded for a token the app keeps. */
    private static void signIn(String email, String password) throws Exception {
        String base = "https://localhost:" + Integer.getInteger("bearing.standin.port", 8085);
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/login?event_oid=" + WINTER_FIELD_MEETING
                + "&redirect_uri=bearing%3A%2F%2Fauthenticate").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("login=" + email.replace("@", "%40") + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String code = Uri.parse(login.getHeaderField("Location")).getQueryParameter("code");
        try (InputStream in = new URL(base + "/oauth/access_token?code=" + code).openStream()) {
            AuthenticationHelper.saveAccessToken(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
