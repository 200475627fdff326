/*
 * Runs the push path end to end against a backend served from a temporary folder holding one
 * event. The test downloads that event on its own thread and records the event as opened before.
 * It then checks that a push is dropped while the directory's push prompt is unanswered, and is
 * shown once the prompt is accepted. Tapping the shown notification must start MyNotesActivity.
 * waitFor drives the main looper while background work finishes, so posts to the main thread can
 * run.
 */
package com.pelnenix.bearing.client.notifications.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadTask;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;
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
import java.util.function.Supplier;

/** A push is shown once the event directory's push prompt was accepted, and its tap opens its page. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Used both in events.json and in the push extras, so the push refers to the downloaded event.
     */
    private static final String EVENT_OID = "E1800000000000000000000000000002";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        // The event's dates run from 2026-12-01 to 2027-12-31 in UTC.
        Files.write(new File(folder.getRoot(), "events.json").toPath(), ("[{\"oid\": \"" + EVENT_OID
                + "\", \"name\": \"Quay Days\", \"start_date\": \"2026-12-01\", \"end_date\": \"2027-12-31\","
                + " \"time_zone\": \"UTC\"}]").getBytes(StandardCharsets.UTF_8));
        // BackendStandIn.start is given the folder that holds events.json; stopBackend stops it
        // after each test.
        BackendStandIn.start(folder.getRoot());
    }

    @After
    public void stopBackend() {
        BackendStandIn.stop();
    }

    @Test
    public void aPushWithAnNxUrlIsShownOnceThePushPromptWasAcceptedAndItsTapOpensThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launched screen is cast to FragmentActivity because its fragment manager holds the
        // push prompt.
        FragmentActivity directory = (FragmentActivity) new Launcher().launch();
        Thread download = new Thread(new EventDownloadTask(
                new EventDownloadRequest.Builder().eventOid(EVENT_OID).isUserInitiated(true).build(), null));
        download.start();
        // The download runs on its own thread, and waiting for that thread to end lets the main
        // looper run whatever the task posts meanwhile.
        waitFor(() -> !download.isAlive());
        // As the downloading screen records it once the download completed.
        PreferencesHelper.setHasEventOpenedBefore(EVENT_OID, true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Not answered yet: push is off and the push is dropped.
        receivePush();
        // With the prompt unanswered, no notification is posted.
        assertEquals(0, shadowOf(notifications).size());

        AlertDialog prompt = (AlertDialog) ((DialogFragment) directory.getSupportFragmentManager()
                .findFragmentByTag("push_checker_dialog_tag")).getDialog();
        // Clicking the positive button accepts the prompt; the looper is then idled so the click's
        // handlers run.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        receivePush();
        // The notification may be posted from background work, so the test polls for it instead of
        // asserting at once.
        waitFor(() -> shadowOf(notifications).size() == 1);
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Notes are open", shadowOf(shown).getContentText().toString());

        // Firing the content intent acts like the user's tap.
        shown.contentIntent.send();
        Intent[] page = new Intent[1];
        // The array cell lets the lambda store the started intent for the assertion after the
        // loop.
        waitFor(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MyNotesActivity.class.getName(), app.getPackageManager().resolveActivity(page[0], 0).activityInfo.name);
    }

    private static void receivePush() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SnsListenerService.class)
                .putExtra("oid", "note-1").putExtra("event_oid", EVENT_OID)
                .putExtra("message", "Notes are open").putExtra("nx", "nx://notes");
        // Creates the service and delivers the push intent through onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(SnsListenerService.class, push).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds. */
    private static void waitFor(Supplier<Boolean> condition) throws Exception {
        // Gives up after 60 seconds: the assertion fails with "timed out" instead of looping
        // forever.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.get()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads make progress between looper runs.
            Thread.sleep(50);
        }
    }
}
