package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.standin.BackendStandIn;
import com.pelnenix.bearing.start.Launcher;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * A message one account sends on bearing://sendMessage goes out over PubNub (the stand-in at the
 * chat host) and shows in the other account's inbox (bearing://inbox); an empty one is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBetweenAccountsTest {
    private static final String EVENT_OID = "evt-chat";
    private static final String BASE = "https://localhost:" + Integer.getInteger("bearing.standin.port", 8085);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("data");
        Screens.writeTwoAccounts(data, EVENT_OID);
        write(new File(data, "app.json"), "{\"messaging\": {\"publish_key\": \"pub-harbour\", \"subscribe_key\": \"sub-harbour\"}}");
        BackendStandIn.start(data);
        System.setProperty("robolectric.bindRealServices", "true");

        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit").put("short_name", "harbour")
                .put("start_date", "2026-12-14").put("end_date", "2026-12-15").put("time_zone", "Europe/Oslo")));
        StorageManager.setEventDatabaseOid(EVENT_OID);
        File file = new File(DatabaseHelper.getEventDBFullPathForOid(EVENT_OID));
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(1);
        db.close();
        assertEquals(MigrationStatus.SUCCESS, EventDatabaseMigrationUtility.migrate(RuntimeEnvironment.getApplication(), EVENT_OID));
        attendee("att-ada", "usrada", "Ada", "Lovelace");
        attendee("att-grace", "usrgrace", "Grace", "Hopper");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        User.setInstance(null);
        StorageManager.getInstance().closeEventDatabase(StorageManager.getEventDBName(EVENT_OID));
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
        BackendStandIn.stop();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void attendee(String oid, String messagingId, String first, String last) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        attendee.setIdent(oid);
        attendee.setMessagingId(messagingId);
        attendee.setFirstName(first);
        attendee.setLastName(last);
        attendee.setVisibleOnAttendeeList(true);
        attendee.save();
    }

    /** Runs the main looper until the condition holds and no background work is left. */
    private static void runUntil(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (System.currentTimeMillis() < deadline) {
            // The clock moves, so that posted frames (layout passes) run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Runs blocking app code off the main thread while the main looper runs. */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        runUntil(task::isDone);
        return task.get();
    }

    /**
     * Signs in as the browser and the app do: the login form answers with a code at the app's
     * callback; the app trades it for a token, keeps it and fetches the user.
     */
    private static void signIn(String email, String password) throws Exception {
        Screens.signIn(null, email, password);
        inBackground(() -> {
            User.getInstance().updateSynchronously();
            return null;
        });
    }

    /**
     * From now on each of the app's background steps runs to its end before the main thread goes
     * on; the flag is set when the list's adapter then holds other rows than the list was told of.
     */
    private static void watchList(Activity screen, AtomicBoolean outOfStep) {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ListView list = screen.findViewById(android.R.id.list);
            if (list.getCount() != list.getAdapter().getCount()) {
                outOfStep.set(true);
            }
        });
    }

    /** The channel's messages as PubNub's history answers them. */
    private static String published(String channel) {
        try (InputStream in = new URL(BASE + "/v2/history/sub-key/sub-harbour/channel/" + channel).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static ActivityController<MyMessagesActivity> open(String nxUrl) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        return Robolectric.buildActivity(MyMessagesActivity.class, intent).setup();
    }

    /** Taps the visible view of the activity's window that reads the text. */
    private static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing reads " + text + " on " + Launcher.visibleTexts(activity));
    }

    @Test
    public void messageSentByOneAccountReachesTheOthersInbox() throws Exception {
        signIn("ada@example.org", "engine");
        assertEquals("usrada", User.getInstance().getOid());
        MessagingChannel channel = inBackground(() -> new MessagingAPI().requestChannel("usrada", "usrgrace"));
        assertNotNull(channel);

        ActivityController<MyMessagesActivity> conversation = open("nx://sendMessage?messaging_channel="
                + channel.getName() + "&messaging_user=usrgrace");
        Activity screen = conversation.get();
        EditText text = screen.findViewById(R.id.message_content);
        // The conversation's (empty) history came through the messaging service.
        runUntil(() -> Launcher.visibleTexts(screen).contains("Your search returned no results."));
        // An empty message is not sent; a written one goes out on the channel.
        screen.findViewById(R.id.send_button).performClick();
        // What comes in changes the list only on the main thread, together with the list's notice.
        AtomicBoolean outOfStep = new AtomicBoolean();
        watchList(screen, outOfStep);
        text.setText("See you at the keynote");
        screen.findViewById(R.id.send_button).performClick();
        runUntil(() -> published(channel.getName()).contains("See you at the keynote"));
        assertEquals(1, new org.json.JSONArray(published(channel.getName())).getJSONArray(0).length());
        // The channel's subscribers get it, the sender's open conversation among them.
        runUntil(() -> Launcher.visibleTexts(screen).contains("See you at the keynote"));
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertFalse(outOfStep.get());
        // The chat channels of the subscriptions the service connected with are kept in the app's own files.
        assertTrue(new File(screen.getFilesDir(), "channels").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "channels").exists());
        text.setText("Bring the soil samples");
        screen.findViewById(R.id.send_button).performClick();
        runUntil(() -> published(channel.getName()).contains("Bring the soil samples"));
        conversation.pause().stop().destroy();

        signIn("grace@example.org", "cobol");
        assertEquals("usrgrace", User.getInstance().getOid());
        Activity inbox = open("nx://inbox").get();
        runUntil(() -> Launcher.visibleTexts(inbox).contains("Bring the soil samples"));
        assertTrue(Launcher.visibleTexts(inbox).toString(), Launcher.visibleTexts(inbox).contains("Ada Lovelace"));

        // Grace reads the conversation; left, it is kept on the device and shows from there offline.
        ActivityController<MyMessagesActivity> reading = open("nx://sendMessage?messaging_channel="
                + channel.getName() + "&messaging_user=usrada");
        runUntil(() -> Launcher.visibleTexts(reading.get()).contains("Bring the soil samples"));
        reading.pause().stop().destroy();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BackendStandIn.stop();
        Activity offline = open("nx://sendMessage?messaging_channel=" + channel.getName() + "&messaging_user=usrada").get();
        runUntil(() -> Launcher.visibleTexts(offline).contains("Bring the soil samples"));
        assertTrue(Launcher.visibleTexts(offline).toString(), Launcher.visibleTexts(offline).contains("See you at the keynote"));
    }

    @Test
    public void blockingTheConversationHidesItsInputUntilUnblocked() throws Exception {
        signIn("ada@example.org", "engine");
        MessagingChannel channel = inBackground(() -> new MessagingAPI().requestChannel("usrada", "usrgrace"));
        MyMessagesActivity screen = open("nx://sendMessage?messaging_channel=" + channel.getName()
                + "&messaging_user=usrgrace").get();
        runUntil(() -> Launcher.visibleTexts(screen).contains("Your search returned no results."));
        View input = screen.findViewById(R.id.input);
        assertEquals(View.VISIBLE, input.getVisibility());

        // Blocking asks the event guide with a progress dialog, which goes when the answer is in.
        tap(screen, "Block");
        runUntil(() -> input.getVisibility() == View.GONE
                || screen.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment") == null);
        assertTrue(inBackground(() -> new MessagingAPI().requestChannel("usrada", "usrgrace")).isBlockedBy("usrgrace"));
        assertEquals(View.GONE, input.getVisibility());
        assertTrue(Launcher.visibleTexts(screen).toString(), Launcher.visibleTexts(screen).contains("Unblock"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment"));

        // Unblocking asks for that, and the input comes back.
        tap(screen, "Unblock");
        runUntil(() -> input.getVisibility() == View.VISIBLE);
        assertFalse(inBackground(() -> new MessagingAPI().requestChannel("usrada", "usrgrace")).isBlockedBy("usrgrace"));
        assertTrue(Launcher.visibleTexts(screen).toString(), Launcher.visibleTexts(screen).contains("Block"));
    }

    @Test
    public void leavingTheConversationBeforeItsTitleIsFoundDoesNotCrash() throws Exception {
        // The background work waits until the screen is gone.
        CountDownLatch left = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<MyMessagesActivity> conversation = open("nx://sendMessage?messaging_channel=ch-ada-grace&messaging_user=usrgrace");
        conversation.pause().stop().destroy();
        left.countDown();
        // The peer's name, found after all, goes to the screen that was left.
        runUntil(() -> "Grace Hopper".equals(conversation.get().getTitle().toString()));
    }
}
