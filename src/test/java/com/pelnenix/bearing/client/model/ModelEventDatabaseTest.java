/*
 * Tests model classes against a real event database. Before each test, the selected event's
 * database is put in place as the server delivers it and migrated twice; after each test it is
 * closed and the selection cleared. Tests save models through save() and read them back with the
 * SyncObject and model finders. They check mapping an attendee to a contact and the order of the
 * tag and presenter queries. They also check that the streaming deserializers parse arrays of
 * wrapped rows and return how many they stored.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.util.db.DatabaseLayerTest;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Models written to and read from a selected event's database through SyncObject, and the
 * streaming deserializers of the down sync on a small document.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelEventDatabaseTest {
    /**
     * Oid of both the selected event and the event database the tests write into.
     */
    private static final String EVENT_OID = "evt-models";

    @Before
    public void openEventDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The event JSON comes from ModelJsonTest with its oid replaced, so it matches the
        // database set up below.
        Event event = Event.fromJSON(ModelJsonTest.eventJson().put("oid", EVENT_OID));
        Event.setSelectedEvent(event);
        // As after a download: the server's database is in place, then both migrations run.
        DatabaseLayerTest.serverEventDatabase(EVENT_OID);
        // StorageManager is pointed at this event's database before either migration runs on it.
        StorageManager.setEventDatabaseOid(EVENT_OID);
        // Each migration reports a status, and anything but SUCCESS fails setup before the test
        // body runs. The default spec runs first, then the native spec.
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(context, EVENT_OID));
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(context, EVENT_OID, new MigrationSpec.NativeSpec()));
    }

    @After
    public void closeEventDatabase() {
        // The database is closed by oid before the oid and the selected event are cleared, so the
        // next test starts with nothing open or selected.
        StorageManager.getInstance().closeEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    private static Date eventTime(int hour, int minute) {
        // Times are built in New York because the event's wall clock is used there. clear() zeroes
        // the milliseconds, so Date equality is exact. For example, eventTime(9, 30) is 14:30 UTC
        // in December.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
        return cal.getTime();
    }

    @Test
    public void scheduleItemIsSavedOnceAndReadBack() {
        // No oid is set; save() gives the item one, which the next lines check.
        ScheduleItem item = new ScheduleItem();
        item.setEntityTableName("activities");
        item.setEntityRecordOid("act-1");
        item.setName("Opening keynote");
        item.setStartDatetime(eventTime(9, 30));
        item.setEndDatetime(eventTime(10, 15));
        item.save();
        String oid = item.getOid();
        assertNotNull(oid);

        ScheduleItem stored = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        assertEquals("Opening keynote", stored.getName());
        assertEquals(eventTime(9, 30), stored.getStartDatetime());
        assertEquals(eventTime(10, 15), stored.getEndDatetime());
        // findWithRecordOid looks the item up by the entity record oid set above, not by its own
        // oid.
        assertEquals(oid, ScheduleItem.findWithRecordOid("act-1").getOid());

        // A second save of the same oid updates the row instead of adding one.
        stored.setName("Opening keynote (moved)");
        stored.save();
        // Two saves of one oid leave one row, and the second save's name wins.
        assertEquals(1, SyncObject.getCount(ScheduleItem.class));
        assertEquals("Opening keynote (moved)", SyncObject.findFirstByOid(ScheduleItem.class, oid).getName());
        // An unknown record oid gives null rather than an error.
        assertNull(ScheduleItem.findWithRecordOid("act-unknown"));
    }

    /** An appointment stored as its form stores it counts its host and its invitee (my schedule shows it hosted, not private). */
    @Test
    public void appointmentCountsItsHostAndItsInvitee() {
        // The item is saved first, so its oid exists when the invitee rows are added for it.
        ScheduleItem item = new ScheduleItem();
        item.setName("Soil samples");
        item.save();
        Attendee kari = new Attendee();
        kari.setIdent("u-kari");
        ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb("u-ada", item.getOid(), Collections.singletonList(kari));

        // Slots let the callbacks report back from lambdas, and null means no answer yet. The
        // callbacks may come later, so the test waits up to 500 ms for both.
        Boolean[] answers = new Boolean[2];
        item.hasOrganizer((hasOrganizer, userIsOrganizer) -> answers[0] = hasOrganizer, false);
        item.hasInvitees((hasInvitees, userIsOrganizer) -> answers[1] = hasInvitees, false);
        assertTrue(Screens.waitFor(() -> answers[0] != null && answers[1] != null, 500));
        assertTrue(answers[0]);
        assertTrue(answers[1]);
    }

    @Test
    public void attendeeSharedAsAContactKeepsItsGuidePageAndPublicFlag() {
        // The contact id set here becomes the contact's oid, which the lookup below uses.
        Attendee attendee = new Attendee();
        attendee.setOid("att-1");
        attendee.setContactId("con-1");
        attendee.setFirstName("Ada");
        attendee.setCompassUrl("https://example.test/guide/ada");
        attendee.setIsPublic(true);
        attendee.save();

        // The attendee is read back from the database first, so the mapping works from stored
        // values, not from the object in memory.
        Contact contact = DTOMapper.getContact(SyncObject.findFirstByOid(Attendee.class, "att-1"));
        contact.save();

        Contact stored = SyncObject.findFirstByOid(Contact.class, "con-1");
        assertEquals("Ada", stored.getFirstName());
        assertEquals("https://example.test/guide/ada", stored.getCompassUrl());
        assertTrue(stored.getIsPublic());
    }

    @Test
    public void relatedTagsAndPresentersComeInOrder() {
        // Three tags are saved, but only two are linked to act-1.
        saveTag("tag-b", "Security");
        saveTag("tag-a", "analytics");
        saveTag("tag-c", "Unrelated");
        saveTagging("tag-b", "act-1");
        saveTagging("tag-a", "act-1");
        saveTagging("tag-c", "act-2");

        // The order clause is passed as SQL. NOCASE puts "analytics" before "Security"; a
        // case-sensitive sort would put 'S' (0x53) before 'a' (0x61).
        List<Tag> tags = Tag.getRelatedTagsForEntity("activities", "act-1", "name COLLATE NOCASE ASC");
        assertEquals(2, tags.size());
        assertEquals("analytics", tags.get(0).getName());
        assertEquals("Security", tags.get(1).getName());

        Person ada = new Person();
        ada.setOid("per-1");
        ada.setFirstName("Ada");
        ada.setLastName("Lovelace");
        ada.save();
        // The sort keys are 2, 1 and 3. With pre-1 dropped for lack of a person, the result is
        // pre-2 then pre-3.
        savePresenter("pre-2", "per-1", "2");
        savePresenter("pre-1", "per-missing", "1");
        savePresenter("pre-3", "per-1", "3");

        List<Presenter> presenters = Presenter.getPresentersForActivityWithRelatedItems("act-1");
        // The presenter whose person is not in the event is left out.
        assertEquals(2, presenters.size());
        assertEquals("pre-2", presenters.get(0).getOid());
        assertEquals("pre-3", presenters.get(1).getOid());
        // displayName joins the first and last name with a space.
        assertEquals("Ada Lovelace", presenters.get(0).getPerson().displayName());
    }

    @Test
    public void streamingDeserializersStoreTheDownSyncRows() throws Exception {
        // Each row is wrapped in an object keyed by its type. The unknown key and the links array
        // must be passed over without failing the row.
        String people = "[{\"person\": {\"oid\": \"per-7\", \"first_name\": \"Grace\", \"last_name\": \"Hopper\","
                + " \"job_title\": \"Rear Admiral\", \"unknown_key\": \"dropped\", \"links\": [1, 2]}},"
                + " {\"person\": {\"oid\": \"per-8\", \"first_name\": \"Alan\", \"last_name\": \"Turing\","
                + " \"sort_order_key\": \"custom\"}}]";
        // The return value counts the rows stored, here both people.
        assertEquals(2, new PersonDeserializer().deserializeAndSaveObjects(people));

        Person grace = SyncObject.findFirstByOid(Person.class, "per-7");
        assertEquals("Rear Admiral", grace.getJobTitle());

        String activities = "[{\"activity\": {\"oid\": \"act-5\", \"name\": \"Workshop\","
                + " \"start_datetime\": \"2026-12-14T09:30:00Z\", \"end_datetime\": \"2026-12-14T10:15:00Z\"}}]";
        // The trailing Z is not read as UTC: 09:30Z is stored as 9:30 event time, not 04:30 in New
        // York.
        assertEquals(1, new SessionDeserializer().deserializeAndSaveObjects(activities));

        // Session times are the event's wall-clock times: 9:30 in New York.
        Session workshop = SyncObject.findFirstByOid(Session.class, "act-5");
        assertEquals("Workshop", workshop.getName());
        assertEquals(eventTime(9, 30), workshop.getStartDatetime());
        assertEquals(eventTime(10, 15), workshop.getEndDatetime());
    }

    @Test
    public void streamingDeserializerSkipsNestedValuesOfUnknownFields() throws Exception {
        // The unknown field holds an object inside an object before last_name. The whole value
        // must be skipped, so last_name and the next person are still read.
        String people = "[{\"person\": {\"oid\": \"per-9\", \"first_name\": \"Grace\","
                + " \"social\": {\"links\": {\"web\": \"hopper.example\"}, \"handle\": \"grace\"},"
                + " \"last_name\": \"Hopper\"}},"
                + " {\"person\": {\"oid\": \"per-10\", \"first_name\": \"Alan\", \"last_name\": \"Turing\"}}]";
        assertEquals(2, new PersonDeserializer().deserializeAndSaveObjects(people));

        assertEquals("Hopper", SyncObject.findFirstByOid(Person.class, "per-9").getLastName());
        assertEquals("Turing", SyncObject.findFirstByOid(Person.class, "per-10").getLastName());
    }

    @Test
    public void streamingDeserializerKeepsFloatingPointValues() throws Exception {
        String locations = "[{\"location\": {\"oid\": \"loc-1\", \"name\": \"Quay\", \"latitude\": 51.9225, \"longitude\": 4.4792}}]";
        // The generic deserializer is given the table name, while each row's wrapper key is the
        // singular "location".
        assertEquals(1, new StreamingJsonDeserializer("locations").deserializeAndSaveObjects(locations));

        Location quay = SyncObject.findFirstByOid(Location.class, "loc-1");
        // A delta of 0 demands the exact double, so the value must not pass through a float or a
        // string rounding.
        assertEquals(51.9225, quay.getLatitude(), 0);
        assertEquals(4.4792, quay.getLongitude(), 0);
    }

    private static void saveTag(String oid, String name) {
        Tag tag = new Tag();
        tag.setOid(oid);
        // The name is written through the generic put, as the tag has no setter for it.
        tag.put("name", name);
        tag.save();
    }

    private static void saveTagging(String tagOid, String activityOid) {
        // Taggings are inserted straight into the event database, without a model. The oid joins
        // the tag and activity, as in tag-b-act-1, and insertOrThrow fails the test on a duplicate
        // or other error.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("oid", tagOid + "-" + activityOid);
        values.put("tag_oid", tagOid);
        values.put("entity_table_name", "activities");
        values.put("entity_record_oid", activityOid);
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(
                com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT, "taggings", null, values);
    }

    private static void savePresenter(String oid, String personOid, String sortKey) {
        // Every presenter belongs to act-1; only the person and sort key vary.
        Presenter presenter = new Presenter();
        presenter.setOid(oid);
        presenter.put("activity_oid", "act-1");
        presenter.put("person_oid", personOid);
        presenter.put("sort_order_key", sortKey);
        presenter.save();
    }
}
