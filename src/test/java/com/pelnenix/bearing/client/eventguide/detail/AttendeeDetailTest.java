/*
 * Runs the attendee directory against BackendStandIn. setUp writes two accounts, their attendee
 * rows and one flight each as travel attachments, saves and selects the event, and opens its
 * downloaded database with the Attendee entity metadata. The first test goes from the list to an
 * attendee's page and shares a contact. It checks My Travel and logging out, signs in as the
 * second account to see and accept the share, and syncs again as the first account to see it
 * accepted. The second test shares through the server directly and checks how the contacts sync
 * labels it. runUntil polls the main looper because syncs and loads finish in the background.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.eventguide.EventDatabases;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.eventguide.traveldata.view.TravelDataActivity;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.standin.BackendStandIn;
import com.pelnenix.bearing.start.Launcher;
import com.pelnenix.bearing.widget.GuideActivity;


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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A tap on an attendee of the attendee list (bearing://attendees over the synced directory) opens
 * the attendee's page, whose contact button shares my contact with them; once they accept, my
 * contacts sync shows the contact accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeDetailTest {
    /**
     * The oid is shared by the server's data paths, the saved event, its database and every
     * request URL.
     */
    private static final String EVENT_OID = "evt-directory";
    /**
     * Same address as Screens.STANDIN: port from the bearing.standin.port property, 8085 when
     * unset.
     */
    private static final String BASE = "https://localhost:" + Integer.getInteger("bearing.standin.port", 8085);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("data");
        Screens.writeTwoAccounts(data, EVENT_OID);
        // Each attendee row's ident matches an account's ident. Only the second row has an
        // organization, which the detail page test waits for.
        write(new File(data, "events/" + EVENT_OID + "/attendees.json"), "["
                + "{\"oid\": \"attada\", \"ident\": \"ada\", \"contact_id\": \"ctada\", \"first_name\": \"Ada\", \"last_name\": \"Lovelace\","
                + " \"messaging_id\": \"usrada\"},"
                + "{\"oid\": \"attgrace\", \"ident\": \"grace\", \"contact_id\": \"ctgrace\", \"first_name\": \"Grace\", \"last_name\": \"Hopper\","
                + " \"organization_name\": \"Navy\", \"messaging_id\": \"usrgrace\"}]");
        // Each account's travel data: one flight.
        JSONArray travel = new JSONArray();
        // One attachment per account. For example, ident "ada" with "SK 4035" gives oid trv-ada,
        // kind "traveldata; v1", and content holding one flight.
        for (String[] flight : new String[][]{{"ada", "SK 4035"}, {"grace", "DY 381"}}) {
            // content is put as a JSON string, not a nested object.
            travel.put(new JSONObject().put("oid", "trv-" + flight[0]).put("ident", flight[0]).put("kind", "traveldata; v1")
                    .put("content", new JSONObject().put("flights", new JSONArray().put(new JSONObject().put("flight_number", flight[1]))).toString()));
        }
        write(new File(data, "events/" + EVENT_OID + "/attachments.json"), travel.toString());
        BackendStandIn.start(data);

        // Stored as the directory stores it, with the address of its travel data.
        Event event = Event.fromJSON(new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("start_date", "2026-12-14").put("end_date", "2026-12-15").put("time_zone", "Europe/Oslo")
                .put("attendee_attachments_api", BASE + "/client/v3/user/events/" + EVENT_OID + "/attendee_attachments"));
        // Saved before it is selected. Its attendee_attachments_api points the travel fetch at the
        // server.
        event.save();
        Event.setSelectedEvent(event);
        // With the entity metadata every detail link needs, as the event's database carries it.
        EventDatabases.openAsDownloaded(EVENT_OID,
                "INSERT INTO md_entities (oid, db_table_name, model_class_base_name) VALUES ('md-attendees', 'attendees', 'Attendee')");
        // As the guide does when the event opens.
        EntityMetadata.invalidateCache();
    }

    @After
    public void tearDown() {
        // Clearing the user makes the next test start signed out.
        User.setInstance(null);
        // Closed by oid and then unset, so the next setUp's openAsDownloaded can replace the
        // database file.
        StorageManager.getInstance().closeEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
        // Stopped last, after nothing here uses the server any more.
        BackendStandIn.stop();
    }

    private static void write(File file, String text) throws Exception {
        // The events/<oid> folders do not exist yet in the new temporary folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds (the guide's own sync may go on meanwhile). */
    private static void runUntil(BooleanSupplier done) throws Exception {
        // Each round idles 50 ms and sleeps 50 ms, so the 60 s cap allows about 600 checks. On
        // timeout it throws instead of returning false, unlike Screens.waitFor.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Taps the view showing the text (its nearest clickable parent). */
    private static void tap(View view, String text) {
        View found = find(view, text);
        assertNotNull(text, found);
        // Climbs from the text view to its nearest clickable parent, such as a list row. It stops
        // at the root when no parent is clickable.
        while (!found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    private static View find(View view, String text) {
        // isShown requires the view and all its parents to be visible, so hidden copies of a text
        // are skipped. contentEquals compares the CharSequence without calling toString.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void attendeeTappedInTheListOpensTheirPageWhoseContactButtonSharesMyContact() throws Exception {
        // Signed in with no event. The token is saved, so the sync runs as this account.
        Screens.signIn(null, "ada@example.org", "engine");
        new AttendeeSync().sync();
        // sync() returns before it finishes, so the test waits for the running flag to drop.
        runUntil(() -> !AttendeeSync.isSyncRunning());
        Activity list = Robolectric.buildActivity(CustomListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://attendees"))).setup().get();
        // The list loads in the background, so the test waits until the attendee's name appears.
        runUntil(() -> Launcher.visibleTexts(list).contains("Grace Hopper"));

        tap(list.getWindow().getDecorView(), "Grace Hopper");
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertNotNull(detail);
        // The detail link is resolved as the system does.
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(detail, 0).activityInfo.name;
        Activity page = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), detail).setup().get();
        // Only the second attendee has the organization "Navy", so seeing it means her detail has
        // loaded.
        runUntil(() -> Launcher.visibleTexts(page).contains("Navy"));
        assertTrue(Launcher.visibleTexts(page).toString(), Launcher.visibleTexts(page).contains("Grace Hopper"));

        // The first tap sends the share; the button then shows "Pending".
        page.findViewById(R.id.view_attendee_detail_buttonbar_contact).performClick();
        // Once the share is sent the button shows it, and a second tap shares nothing more.
        runUntil(() -> Launcher.visibleTexts(page).contains("Pending"));
        // A second tap must not send another share: further down, the received list is expected to
        // hold exactly one entry.
        page.findViewById(R.id.view_attendee_detail_buttonbar_contact).performClick();
        // Loads the signed-in account's own travel data before checking that My Travel appears in
        // the navigation.
        travel("SK 4035");
        runUntil(() -> myItems(page).contains("My Travel"));
        // Log out inside the event: signed out there, and my contacts and travel data are gone with me.
        ((GuideActivity) page).logOut();
        runUntil(() -> !AuthenticationHelper.isAuthenticated());
        // Logging out removes the stored contacts, so none are left.
        assertEquals(0, SyncObject.getCount(Contact.class));
        // My items offers My Travel no more.
        runUntil(() -> !myItems(page).contains("My Travel"));

        String graceToken = Screens.signIn(null, "grace@example.org", "cobol");
        // The second account sees only its own flight, not the one loaded before the logout.
        assertFalse(travel("DY 381").contains("SK 4035"));
        // The share reaches the server after the tap, so the test waits until the recipient's
        // received list holds the sender's last name.
        runUntil(() -> received(graceToken).contains("Lovelace"));
        assertEquals(1, new JSONArray(received(graceToken)).length());

        // Once Grace accepts, my contacts sync shows her contact as accepted.
        String share = new JSONArray(received(graceToken)).getJSONObject(0).getJSONObject("contact").getString("oid");
        // The recipient accepts the share with her own token, by the share's contact oid.
        HttpURLConnection accept = (HttpURLConnection) new URL(BASE + "/client/v3/user/events/" + EVENT_OID + "/contacts/accept/" + share).openConnection();
        accept.setRequestMethod("PUT");
        accept.setRequestProperty("Access-Token", graceToken);
        assertEquals(200, accept.getResponseCode());
        // Signing in again replaces the saved token, so the contacts sync below runs as the
        // sharer.
        Screens.signIn(null, "ada@example.org", "engine");
        ContactShareSyncHelper.getInstance().getAllContacts(null);
        // getAllContacts returns before it finishes, so the test polls the database until the
        // contact is stored with status "accepted".
        runUntil(() -> {
            Contact grace = Contact.findFirstByCriteria(Contact.class, "last_name = ?", "Hopper");
            return grace != null && "accepted".equals(grace.getStatus());
        });
    }

    /** My contacts sync stores the contact I shared as shared, apart from those shared with me. */
    @Test
    public void contactsSyncStoresTheContactISharedAsShared() throws Exception {
        String adaToken = Screens.signIn(null, "ada@example.org", "engine");
        // The share is made on the server directly, without the app's button, so only the sync's
        // storing is tested.
        HttpURLConnection share = (HttpURLConnection) new URL(BASE + "/client/v3/user/events/" + EVENT_OID
                + "/contacts/share_contact/ctgrace").openConnection();
        share.setRequestMethod("POST");
        share.setRequestProperty("Access-Token", adaToken);
        assertEquals(200, share.getResponseCode());

        ContactShareSyncHelper.getInstance().getAllContacts(null);
        runUntil(() -> Contact.findFirstByCriteria(Contact.class, "last_name = ?", "Hopper") != null);
        // The contact the user shared is stored as "shared", not as a contact received from
        // someone else.
        assertEquals("shared", Contact.findFirstByCriteria(Contact.class, "last_name = ?", "Hopper").getSharedOrReceived());
    }

    /** The texts of the page's side navigation, opened with all its sections. */
    private static List<String> myItems(Activity page) {
        ((BaseDrawerOrBottomNavActivity) page).openDrawer();
        // The drawer's first child is the sections list. Every group is expanded, so items in
        // collapsed sections are counted too.
        ExpandableListView sections = (ExpandableListView) ((ViewGroup) page.findViewById(R.id.drawer_container)).getChildAt(0);
        for (int i = 0; i < sections.getExpandableListAdapter().getGroupCount(); i++) {
            sections.expandGroup(i);
        }
        // A 4000-pixel-tall layout pass keeps every drawer item laid out and readable.
        return Screens.texts(page, 4000);
    }

    /** My Travel's texts once it shows the flight; the service it starts runs as the system runs it. */
    private static List<String> travel(String flight) throws Exception {
        Activity travel = Robolectric.buildActivity(TravelDataActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bearing://travelData"))).setup().get();
        Intent fetch;
        // Takes started services off the queue until AttendeeAttachmentService appears, skipping
        // any others the screen started.
        do {
            fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!AttendeeAttachmentService.class.getName().equals(fetch.getComponent().getClassName()));
        // Robolectric records a started service but does not run it, so it is created and given
        // its start command here.
        Robolectric.buildService(AttendeeAttachmentService.class, fetch).create().startCommand(0, 1);
        runUntil(() -> Launcher.visibleTexts(travel).contains(flight));
        return Launcher.visibleTexts(travel);
    }

    /** The received list of the account with this token, as the stand-in answers it. */
    private static String received(String token) {
        // Any IOException is rethrown as an AssertionError, because the BooleanSupplier passed to
        // runUntil cannot throw checked exceptions.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/client/v3/user/events/" + EVENT_OID
                    + "/contacts/list_received/all").openConnection();
            connection.setRequestProperty("Access-Token", token);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
