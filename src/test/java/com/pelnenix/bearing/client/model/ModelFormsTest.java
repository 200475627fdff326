/*
 * Checks that models built from server JSON or from cursors come out with the expected fields, and
 * that parceled models read back the same values. It runs under Robolectric so that Parcel,
 * ContentValues and MatrixCursor work. The reparcel helper writes a model into a fresh Parcel,
 * rewinds it and rebuilds the model through its CREATOR, so each parcel assertion covers writing
 * and reading together. The contact-row test feeds the fixed TestContactInfo record to
 * ContactInfoRow.buildContactInfoData and checks the order, kinds and titles of the rows it
 * returns.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.bearing.game.model.RuleAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The server JSON and parcel forms of the models, and the contact rows a record's details give.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelFormsTest {

    /**
     * Returns a new instance read back through the creator. The finally block recycles the parcel
     * to the pool even when writing or reading throws.
     */
    private static <T extends Parcelable> T reparcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Without this rewind, createFromParcel would start reading after the written data and
            // find nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void commentIsReadFromTheActivityStreamJson() throws Exception {
        // The comment's author sits under "actor" and the mention flag under "flag". The image is
        // JSONObject.NULL so the test can check that a JSON null comes back as a Java null avatar.
        JSONObject json = new JSONObject()
                .put("id", "cmt-1")
                .put("content", "Great talk")
                .put("published", "2026-12-14T10:00:00Z")
                .put("actor", new JSONObject().put("id", "att-4").put("ident", "ada@example.test")
                        .put("displayName", "Ada Lovelace").put("image", JSONObject.NULL))
                .put("flag", new JSONObject().put("includesYou", true));

        // Building and reparceling in one step means a field lost either by the JSON constructor
        // or by the parcel form fails the assertions below.
        ShareComment comment = reparcel(new ShareComment(json), ShareComment.CREATOR);

        assertEquals("cmt-1", comment.getOid());
        assertEquals("Great talk", comment.getBody());
        assertEquals("att-4", comment.getContactOid());
        assertEquals("ada@example.test", comment.getContactIdent());
        assertEquals("Ada Lovelace", comment.getContactName());
        assertNull(comment.getContactAvatar());
        assertTrue(comment.getFlagIncludesYou());

        // An object carrying only an id has no actor and no flag. The contact fields then read as
        // null and the flag as false instead of throwing.
        ShareComment anonymous = new ShareComment(new JSONObject().put("id", "cmt-2"));
        assertNull(anonymous.getContactIdent());
        assertFalse(anonymous.getFlagIncludesYou());
    }

    @Test
    public void gameJsonGivesTheRowsOfItsTables() throws Exception {
        JSONObject game = new JSONObject().put("event_oid", "evt-1").put("enabled", true)
                .put("ends_at", "2026-12-15T18:00:00Z").put("time_zone", JSONObject.NULL);
        // Gives a single row for the game object. The boolean enabled is stored as the integer 1,
        // and the JSON-null time_zone is left out of the row entirely (containsKey is false)
        // rather than stored as a null value.
        ContentValues info = GameInfo.parse(game);
        assertEquals("evt-1", info.getAsString("event_oid"));
        assertEquals(Integer.valueOf(1), info.getAsInteger("enabled"));
        assertEquals("2026-12-15T18:00:00Z", info.getAsString("ends_at"));
        assertFalse(info.containsKey("time_zone"));

        JSONArray categories = new JSONArray()
                .put(new JSONObject().put("uid", "c-2").put("name", "Networking").put("position", 2))
                .put(new JSONObject().put("uid", "c-1").put("name", "Sessions").put("position", 1));
        // Gives one row per entry in array order, with no sorting by position: row 1 is the second
        // entry, "Sessions". Each row carries the event oid passed in, which the entry JSON does
        // not hold.
        ContentValues[] categoryRows = Category.parse("evt-1", categories);
        assertEquals(2, categoryRows.length);
        assertEquals("evt-1", categoryRows[1].getAsString("event_oid"));
        assertEquals("Sessions", categoryRows[1].getAsString("name"));

        ContentValues[] ruleRows = RuleAction.parse("evt-1", new JSONArray()
                .put(new JSONObject().put("achievement_uid", "a-1").put("trigger_name", "ADD_SESSION").put("times", 3)));
        assertEquals("ADD_SESSION", ruleRows[0].getAsString("trigger_name"));
        assertEquals(Integer.valueOf(3), ruleRows[0].getAsInteger("times"));

        // An entry without trigger_name makes parse throw JSONException rather than skip that
        // entry. Reaching the AssertionError means nothing was thrown.
        try {
            RuleAction.parse("evt-1", new JSONArray().put(new JSONObject().put("achievement_uid", "a-2")));
            throw new AssertionError("a rule action without a trigger must be refused");
        } catch (JSONException expected) {
            // one bad entry fails the whole array, as for achievements
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{"uid", "name", "position"});
        cursor.addRow(new Object[]{"c-1", "Sessions", 1});
        cursor.addRow(new Object[]{"c-2", "Networking", 2});
        // Keeps cursor order, so index 1 is c-2.
        List<Category> loaded = Category.loadForAchievementsList(cursor);
        assertEquals(2, loaded.size());
        assertEquals("c-2", loaded.get(1).getUid());
        assertEquals("Networking", loaded.get(1).getName());
        // A cursor with no rows gives an empty list, not null, even though it lacks the name and
        // position columns.
        assertTrue(Category.loadForAchievementsList(new MatrixCursor(new String[]{"uid"})).isEmpty());
    }

    @Test
    public void contactRowsListAddressPhonesThenGroupedMailAndWeb() {
        // Traced against TestContactInfo: one address row (type 1), then the two non-empty phones,
        // work and other (type 3). The mobile phone's "" is skipped. Next come a header row (type
        // 0) titled "Email" and the single e-mail (type 2); the null first e-mail gives no row.
        // Last come a header (type 0) and both web sites (type 4).
        List<ContactInfoRow> rows = ContactInfoRow.buildContactInfoData(new TestContactInfo(), null);

        int[] types = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            types[i] = rows.get(i).getType();
        }
        // Arrays.toString turns the int array into one string, so the whole order is compared in a
        // single assertion.
        assertEquals("[1, 3, 3, 0, 2, 0, 4, 4]", Arrays.toString(types));
        // Only the start is checked, because the other address parts follow the street in the same
        // detail.
        assertTrue(rows.get(0).getDetail().startsWith("1 Dock Road"));
        assertEquals("Work phone", rows.get(1).getTitle());
        // The "other" phone row takes its title from getPhoneOtherType.
        assertEquals("Pager", rows.get(2).getTitle());
        assertEquals("Email", rows.get(3).getTitle());
        assertEquals("grace@example.test", rows.get(4).getDetail());
        assertEquals("https://two.example.test", rows.get(7).getDetail());

        // Row 2 is the pager phone, so its type and detail must survive the parcel round trip.
        ContactInfoRow back = reparcel(rows.get(2), ContactInfoRow.CREATOR);
        assertEquals(ContactInfoRow.TYPE_PHONE, back.getType());
        assertEquals("555-0199", back.getDetail());
    }

    @Test
    public void sessionSectionKeepsItsStateThroughAParcel() {
        SessionDetailMainSection section = new SessionDetailMainSection.Builder()
                .oid("act-1").sessionName("Keynote").isSubsession(true).isBookmarked(true).build();
        assertTrue(section.isScheduleButtonEnabled());
        assertEquals(AvailableAction.NO_AVAILABLE_ACTION, section.getAvailableScheduleAction());
        section.setAvailableScheduleAction(AvailableAction.REMOVE_FROM_SCHEDULE);
        section.setCapacityStatus(4);
        section.setIsScheduleButtonEnabled(false);

        SessionDetailMainSection back = reparcel(section, SessionDetailMainSection.CREATOR);

        assertEquals("Keynote", back.getSessionName());
        assertTrue(back.isSubsession());
        assertTrue(back.isBookmarked());
        assertFalse(back.hasSubsessions());
        assertEquals(AvailableAction.REMOVE_FROM_SCHEDULE, back.getAvailableScheduleAction());
        assertEquals(4, back.getCapacityStatus());
        assertFalse(back.isScheduleButtonEnabled());
        assertNull(back.getSessionDetailMainCallback());
    }

    /** A record with an address, two of its phones, one e-mail address and two web sites. */
    private static class TestContactInfo implements IContactInfo {
        public String getAddress() { return "1 Dock Road"; }
        public String getAddress2() { return null; }
        public String getCity() { return "Portsmouth"; }
        public String getState() { return null; }
        public String getZipcode() { return "PO1"; }
        public String getCountry() { return ""; }
        public String getPhoneWork() { return "555-0100"; }
        /**
         * Empty and null parts both count as absent; this "" is why only two phone rows appear.
         */
        public String getPhoneMobile() { return ""; }
        public String getPhoneOther() { return "555-0199"; }
        public String getPhoneOtherType() { return "Pager"; }
        public String getEmail() { return null; }
        public String getEmail2() { return "grace@example.test"; }
        public String getWebsite() { return "https://one.example.test"; }
        public String getWebsite2() { return "https://two.example.test"; }
    }
}
