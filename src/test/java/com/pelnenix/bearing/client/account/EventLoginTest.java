/*
 * Drives sign-in inside a downloaded event. selectDownloadedEvent builds, migrates and selects an
 * event database. BackendStandIn serves the login page and accounts from JSON files.
 * signInOnThePage plays the browser: it posts the form itself and hands the redirect to the
 * activity's WebViewClient. One test goes through the whole app from first start with Launcher;
 * another follows the login-required dialog that SessionRequirements shows. @After stops the
 * server, clears the bind-services property, and closes and deselects the event, because all of
 * these persist between tests in the process.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.standin.BackendStandIn;
import com.pelnenix.bearing.start.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.greenrobot.dao.DbUtils;
import net.sqlcipher.database.SQLiteDatabase;

/** Signing in inside an event: the login page on the backend stand-in, and the login-required dialog that opens it. */
@RunWith(RobolectricTestRunner.class)
public class EventLoginTest {
    /**
     * This oid has to be the same in the database path, the server's events.json, the intent extra
     * and the expected notes URL.
     */
    private static final String EVENT_OID = "evt-login";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Leaves the event as a download would. The event schema script runs into a database file at
     * the event's path, the migration succeeds, and an Event with an empty features list is
     * selected.
     */
    private static void selectDownloadedEvent() throws Exception {
        new File(DatabaseHelper.getEventDBDirForOid(EVENT_OID)).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getEventDBFullPathForOid(EVENT_OID), "", null);
        DbUtils.executeSqlScript(RuntimeEnvironment.getApplication(), new SQLCipherDatabase(db), "migrations/2017010100_event_schema.sql", true);
        db.close();
        // The oid is set before migrate and before the selection, the same order
        // EventDatabases.openAsDownloaded uses.
        StorageManager.setEventDatabaseOid(EVENT_OID);
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(RuntimeEnvironment.getApplication(), EVENT_OID));
        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("time_zone", "Europe/Amsterdam").put("features", new JSONArray())));
    }

    @After
    public void closeEvent() {
        BackendStandIn.stop();
        // Undoes the property the Launcher test sets, so later tests do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
        StorageManager.getInstance().closeEventDatabase(StorageManager.getEventDBName(EVENT_OID));
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void anEventLoginOnTheStandInSignsTheUserInForThatEvent() throws Exception {
        selectDownloadedEvent();
        // The server reads its events and accounts from these files in the rule's temporary
        // folder, which JUnit deletes after the test.
        Files.write(data.newFile("events.json").toPath(), ("[{\"oid\": \"" + EVENT_OID + "\", \"name\": \"Harbour Summit\"}]").getBytes(StandardCharsets.UTF_8));
        Files.write(data.newFile("accounts.json").toPath(), ("[{\"email\": \"ada@example.com\", \"password\": \"engine\", \"ident\": \"usr-ada\","
                + " \"oid\": \"usr-ada\", \"first_name\": \"Ada\", \"last_name\": \"Lovelace\"}]").getBytes(StandardCharsets.UTF_8));
        BackendStandIn.start(data.getRoot());
        // The controller gets the login action and this event's oid, the same extra the dialog
        // test expects the dialog's button to pass.
        Intent login = new Intent(RuntimeEnvironment.getApplication(), AuthenticationController.class)
                .putExtra("auth_action", "login").putExtra("event_oid", EVENT_OID);
        Activity page = Robolectric.buildActivity(AuthenticationController.class, login).setup().get();
        // The form body is URL-encoded, so the '@' of the login is sent as %40.
        signInOnThePage(page, "login=ada%40example.com&password=engine");
        // Sign-in finishes after the redirect is handled, not at once. The main looper is idled
        // every 50 ms until the controller finishes itself or 30 seconds pass. On timeout the loop
        // just ends, and the result-code assertion fails.
        for (long deadline = System.currentTimeMillis() + 30000; !page.isFinishing() && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertEquals("usr-ada", User.getInstance().getIdent());
        // The notes URL is built from the selected event's oid and the default port 8085.
        assertEquals("https://localhost:8085/client/v3/user/events/" + EVENT_OID + "/notes", new CompassUriBuilder(UrlType.V3_NOTES_URL).toString());
        Event.setSelectedEvent((Event) null);
        // Once no event is selected, the builder reports that it is not initialized. This shows
        // the URL depends on the selected event, not on the signed-in user.
        assertFalse(new CompassUriBuilder(UrlType.V3_NOTES_URL).isInitialized());
    }

    /** The browser's part: the user signs in on the login page, which redirects to the app's callback. */
    private static void signInOnThePage(Activity page, String login) throws Exception {
        // The controller's WebView is taken as the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The URL the WebView last loaded is the login page, and the form is posted to it
        // directly.
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read. The Location
        // is the app's callback, which HttpURLConnection could not load.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(login.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        // True means the client takes over the callback URL itself instead of letting the WebView
        // load it; that is what completes the sign-in.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location")));
    }

    @Test
    public void aLoginInsideAnEventDownloadedSignedOutTiesItToTheUserAndItsLockedItemsOpen() throws Exception {
        // From the start: Harbour Tech Summit downloaded signed out (the downloading screen binds
        // EventDownloadService, as the system would bind it).
        System.setProperty("robolectric.bindRealServices", "true");
        // The shared data folder, resolved against the working directory. It holds the event and
        // the account used below.
        BackendStandIn.start(new File("src/test/start/data"));
        Launcher launcher = new Launcher();
        // First start: the taps dismiss the opening prompt, pick the event, continue to the
        // download and grant the permissions the system asks for.
        launcher.launch();
        launcher.tap("OK");
        launcher.tap("Harbour Tech Summit");
        launcher.tap("Continue");
        launcher.grantPermissions();

        // My Schedule is locked: Log in opens the login page, where Ada (not yet tied to the event) signs in.
        launcher.tap("My Schedule");
        // tap returns the activity it opens, here the login page, which is then signed in as in
        // the first test.
        signInOnThePage(launcher.tap("Log in"), "login=ada%40example.org&password=fieldwork");

        // Back in the guide, the locked page that waited for the login opens.
        Activity schedule = launcher.settle();
        // After the login, the guide opens the schedule that was locked, with the deep link that
        // was waiting.
        assertEquals(ScheduleActivity.class, schedule.getClass());
        assertEquals("bearing://mySchedule", schedule.getIntent().getDataString());
    }

    @Test
    public void theLogInButtonOfALoginRequiredDialogOpensTheLoginPage() throws Exception {
        selectDownloadedEvent();
        // A bare FragmentActivity to host the dialog; its shadow records the activity the dialog's
        // button starts.
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // The true argument and no user lead to the login-required dialog, whose title is checked
        // below.
        SessionRequirements.handleSessionSchedulingRequest(EVENT_OID, new Session(), true, null);
        // Idled so the dialog is actually showing before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.session_capacity_login_modal_header), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's action may be posted, so the looper is idled before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthenticationController.class.getName(), started.getComponent().getClassName());
        // The login intent carries this event's oid, so the sign-in is tied to the event.
        assertEquals(EVENT_OID, started.getStringExtra("event_oid"));
    }
}
