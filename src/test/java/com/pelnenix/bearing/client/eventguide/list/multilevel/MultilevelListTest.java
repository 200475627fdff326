/*
 * Tests multi-level list definitions, each run by JavaScriptListQueryCursorModel against a fresh
 * event database. Before each test the event is selected, its database file is created at version
 * 1, and EventDatabaseMigrationUtility must migrate it successfully; after it, the database is
 * closed and the selection cleared. Rows are saved through the Person model, then a ListTemplate
 * script calls queryCursor with columns, filter and order and a row callback that sets each item's
 * title and section title. The tests check the title, table, the interleaving of section headers
 * and rows, paging in 25-row pages, and the TIME() column function.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A multi-level list definition (the list template's script) evaluated by the JavaScript cursor
 * over an event database: its title, filter, order, section headers and paging.
 */
@RunWith(RobolectricTestRunner.class)
public class MultilevelListTest {
    /**
     * JUnit builds a new instance for each test, and each instance's field initializer increments
     * this shared counter, giving oids evt-mll-1, evt-mll-2 and so on.
     */
    private static int events;
    /** Each test has its own event, so that no rows of an earlier test's database show. */
    private final String EVENT_OID = "evt-mll-" + (++events);
    /**
     * The script aliases three people columns, keeps rows whose job_title equals params.role,
     * orders by last_name, and for each row sets the title to first plus last name and the section
     * title to the last name's first letter.
     */
    private static final String SCRIPT = "return queryCursor({title: 'Speakers'}, 'people',"
            + " {includeOnlyColumns: {oid: 'oid', first: 'first_name', last: 'last_name'},"
            + "  whereEqualsAlpha: {job_title: params.role}, orderBy: ['last_name']},"
            + " function(row, item) { item.title = row.first + ' ' + row.last;"
            + "  item.sectionTitle = row.last.substring(0, 1); });";

    @Before
    public void openEventDatabase() throws Exception {
        // The event has fixed dates; nothing in these tests depends on the current time.
        JSONObject json = new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("start_date", "2026-12-14").put("end_date", "2026-12-15").put("time_zone", "America/New_York");
        Event.setSelectedEvent(Event.fromJSON(json));
        // The database oid is set before the file is created and migrated, for the event whose
        // path DatabaseHelper gives.
        StorageManager.setEventDatabaseOid(EVENT_OID);
        // The event's database file at the open helper's version (1), as a download leaves it;
        // the migration writes the schema.
        File file = new File(DatabaseHelper.getEventDBFullPathForOid(EVENT_OID));
        // The directory is created first so the file can be opened at that path.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(1);
        db.close();
        // Setup fails here unless the migration reports SUCCESS, so no test runs on a database
        // without its schema.
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(RuntimeEnvironment.getApplication(), EVENT_OID));
    }

    @After
    public void closeEventDatabase() {
        // The database is closed under the name StorageManager derives from the oid.
        StorageManager.getInstance().closeEventDatabase(StorageManager.getEventDBName(EVENT_OID));
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    /**
     * People are written through the model's own save, not with SQL, so every column the script
     * reads must be set here.
     */
    private static void savePerson(String oid, String first, String last, String jobTitle) {
        Person person = new Person();
        person.setOid(oid);
        person.setFirstName(first);
        person.setLastName(last);
        person.setJobTitle(jobTitle);
        person.save();
    }

    /**
     * The bind variable "role" is what the script reads as params.role, so this list shows only
     * people whose job title is Speaker.
     */
    private static JavaScriptListQueryCursorModel speakers() {
        ListTemplate template = new ListTemplate();
        template.setOid("lt-speakers");
        template.setJavascriptTemplate(SCRIPT);
        Map<String, Object> bindVariables = new HashMap<>();
        bindVariables.put("role", "Speaker");
        return new JavaScriptListQueryCursorModel(template, bindVariables);
    }

    @Test
    public void definitionListsTheFilteredRowsUnderSectionHeaders() throws Exception {
        // Three of the four are speakers; per-3 has another job title and must be filtered out.
        savePerson("per-1", "Ada", "Lovelace", "Speaker");
        savePerson("per-2", "Grace", "Hopper", "Speaker");
        savePerson("per-3", "Alan", "Turing", "Staff");
        savePerson("per-4", "Hedy", "Lamarr", "Speaker");

        JavaScriptListQueryCursorModel model = speakers();
        // false is used for the first load here; the paging test passes true when a next page
        // should add to the same list.
        model.loadWithMore(false);

        assertEquals("Speakers", model.getListTitle());
        assertEquals("people", model.getTableName());
        // H: Hopper; L: Lamarr, Lovelace. Turing is staff and left out.
        assertEquals(5, model.getCount());
        // Three speakers and two distinct initials give five items: headers are plain strings,
        // rows are JSON objects, and they alternate as H, one row, L, two rows, so index 5 is past
        // the end and returns null.
        assertEquals("H", model.getItem(0));
        assertEquals("Grace Hopper", ((JSONObject) model.getItem(1)).getString("title"));
        assertEquals("per-2", ((JSONObject) model.getItem(1)).getString("oid"));
        assertEquals("L", model.getItem(2));
        assertEquals("Hedy Lamarr", ((JSONObject) model.getItem(3)).getString("title"));
        assertEquals("Ada Lovelace", ((JSONObject) model.getItem(4)).getString("title"));
        assertNull(model.getItem(5));
        // Three rows fit in one page, so there is no next page.
        assertFalse(model.hasMore());
    }

    @Test
    public void pagesOfTwentyFiveFollowOneAnother() {
        // Zero-padded last names S00 to S29 sort in the same order as i, and all share the initial
        // S, so they fall under one section.
        for (int i = 0; i < 30; i++) {
            savePerson(String.format("per-%02d", i), "Speaker", String.format("S%02d", i), "Speaker");
        }
        JavaScriptListQueryCursorModel model = speakers();
        model.loadWithMore(false);
        // getRecordCount counts rows only, not section headers; the first page holds 25 of the 30.
        assertEquals(25, model.getRecordCount());
        assertTrue(model.hasMore());

        // The next page is a model of the same class that is loaded separately.
        JavaScriptListQueryCursorModel next = (JavaScriptListQueryCursorModel) model.getNextPage();
        assertNotNull(next);
        next.loadWithMore(true);
        // The next page adds its rows to the same list.
        assertEquals(30, model.getRecordCount());
        // 25 plus the 5 remaining rows make 30, so no further page exists and getNextPage returns
        // null.
        assertFalse(model.hasMore());
        assertNull(model.getNextPage());
    }

    /** TIME(column) in a definition gives the hour, minute and second of a datetime column. */
    @Test
    public void timeFunctionGivesHoursMinutesAndSeconds() throws Exception {
        // The created time is an instant given in UTC; the expected 09:30:15 below is its UTC
        // clock time, not the event's zone time.
        Person person = new Person();
        person.setOid("per-1");
        person.setLastName("Lovelace");
        person.setCreatedAt(new Date(Instant.parse("2026-12-14T09:30:15Z").toEpochMilli()));
        person.save();
        ListTemplate template = new ListTemplate();
        template.setOid("lt-joined");
        // TIME(created_at) is aliased as joined and appended to the last name in the title; the
        // section title is empty.
        template.setJavascriptTemplate("return queryCursor({title: 'Joined'}, 'people',"
                + " {includeOnlyColumns: {oid: 'oid', last: 'last_name', joined: 'TIME(created_at)'}},"
                + " function(row, item) { item.title = row.last + ' ' + row.joined; item.sectionTitle = ''; });");
        JavaScriptListQueryCursorModel model = new JavaScriptListQueryCursorModel(template, new HashMap<>());
        model.loadWithMore(false);

        // Index 1 is read because index 0 holds the section header made for the empty section
        // title.
        assertEquals("Lovelace 09:30:15", ((JSONObject) model.getItem(1)).getString("title"));
    }
}
