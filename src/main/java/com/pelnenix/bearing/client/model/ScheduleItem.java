package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * An item of the user's own schedule: a session the user added (entity_table_name "activities" and
 * the session's oid) or an appointment / custom item. Synced with the user aggregate
 * (schedule_items), whose JSON names the session "activity_oid" and the note "note".
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements Parcelable, IRemindable, AggregateMappable, IUpSyncable {
    private static final String TAG = "ScheduleItem";

    private static final String ACTIVITIES_TABLE = "activities";

    /**
     * JSON name to column: the aggregate's activity_oid fills entity_record_oid, and note fills
     * description.
     */
    private static final String[][] jsonToColumnMap = new String[][]{
            {"activity_oid", "entity_record_oid"},
            {"note", "description"}};

    /** The quarter of the hour an item starts in (the my-schedule cards are laid out by quarter). */
    public enum TimeInterval {
        INTERVAL_00,
        INTERVAL_15,
        INTERVAL_30,
        INTERVAL_45
    }

    /** The local change not yet uploaded. */
    public enum Status {
        added,
        updated,
        deleted
    }

    /** Where a registration for the backing session stands; pending ones are polled. */
    public enum RegistrationStatus {
        registered,
        pending_registration,
        pending_unregistration
    }

    /**
     * result is the answer asked for. userIsOrganizer is whether the user's own invitee row is an
     * organizer.
     */
    public interface HasInviteesCallback {
        void onCallback(boolean result, boolean userIsOrganizer);
    }

    public interface GetSelfScheduleItemInviteeCallback {
        void onCallback(ScheduleItemInvitee invitee);
    }

    public interface InviteeCountCallback {
        void onCallback(int inviteeCount);
    }

    public ScheduleItem() {
    }

    public ScheduleItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the schedule item columns after the inherited ones.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("entity_table_name", String.class);
        propertyNamesAndTypes.put("entity_record_oid", String.class);
        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("description", String.class);
        propertyNamesAndTypes.put("location", String.class);
        propertyNamesAndTypes.put("latitude", String.class);
        propertyNamesAndTypes.put("longitude", String.class);
        propertyNamesAndTypes.put("start_datetime", Date.class);
        propertyNamesAndTypes.put("end_datetime", Date.class);
        propertyNamesAndTypes.put("organizer", String.class);
        propertyNamesAndTypes.put("appointment_type", String.class);
        propertyNamesAndTypes.put("available_actions", String.class);
        propertyNamesAndTypes.put("registration_status", String.class);
        propertyNamesAndTypes.put("registration_status_url", String.class);
        propertyNamesAndTypes.put("status", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    //<editor-fold desc="columns">
    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getNote() {
        // The note is kept in the description column.
        return getAsString("description");
    }

    public void setNote(String note) {
        put("description", note);
    }

    /** The column's own setter, which the JSON deserializers look up by column name. */
    public void setDescription(String description) {
        setNote(description);
    }

    public String getLocation() {
        return getAsString("location");
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public String getLatitude() {
        return getAsString("latitude");
    }

    public void setLatitude(String latitude) {
        put("latitude", latitude);
    }

    public String getLongitude() {
        return getAsString("longitude");
    }

    public void setLongitude(String longitude) {
        put("longitude", longitude);
    }

    @Override
    public Date getStartDatetime() {
        // Read as a date of the event's time zone, the counterpart of the putEventTimeZone in
        // setStartDatetime.
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public String getOrganizer() {
        return getAsString("organizer");
    }

    public void setOrganizer(String organizer) {
        put("organizer", organizer);
    }

    /** "native", "external" or another integration's name; null for items of the user's own. */
    public String getAppointmentType() {
        return getAsString("appointment_type");
    }

    public void setAppointmentType(String appointmentType) {
        put("appointment_type", appointmentType);
    }

    /** The actions the server allows on the item (e.g. ["accept","decline"]); null for the user's own. */
    public String getAvailableActions() {
        return getAsString("available_actions");
    }

    public void setAvailableActions(String availableActions) {
        put("available_actions", availableActions);
    }

    public String getRegistrationStatus() {
        return getAsString("registration_status");
    }

    /** A RegistrationStatus name. */
    public void setRegistrationStatus(String registrationStatus) {
        put("registration_status", registrationStatus);
    }

    public String getRegistrationStatusUrl() {
        return getAsString("registration_status_url");
    }

    public void setRegistrationStatusUrl(String registrationStatusUrl) {
        put("registration_status_url", registrationStatusUrl);
    }

    /** The Status name of the local change, or null once uploaded. */
    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        // Passing null clears the column.
        put("status", status != null ? status.name() : null);
    }
    //</editor-fold>

    //<editor-fold desc="rules">
    /**
     * Items the server sends carry the actions the user may take; items made on the device carry
     * none and the user may edit them.
     */
    public boolean isEditable() {
        String actions = getAvailableActions();
        // A null list means an item made on the device. The check is a substring test on the
        // stored text, so any action containing "edit" counts.
        return actions == null || actions.contains("edit");
    }

    /** An item the server sends without a delete action cannot be removed by the user. */
    public boolean isMandatory() {
        String actions = getAvailableActions();
        // Items made on the device have null actions and are never mandatory.
        return actions != null && !actions.contains("delete");
    }

    public boolean isForActivity() {
        // Needs both the activities table and a nonempty oid. An activities item with no oid is
        // treated as one of the user's own.
        return ACTIVITIES_TABLE.equals(getEntityTableName()) && !TextUtils.isEmpty(getEntityRecordOid());
    }

    public long saveWithStatus(Status status) {
        // The status is set before saving, so the row is stored with its pending change. Returns
        // what save() returns.
        setStatus(status);
        return save();
    }

    /**
     * Takes the name, location and times of the session behind this item (they may have changed
     * since it was added). Not saved.
     */
    public void updateWithBackingActivity() {
        // Items not for a session, or whose session is no longer found, keep their own values.
        if (!isForActivity()) {
            return;
        }
        Session session = findFirstByOid(Session.class, getEntityRecordOid());
        if (session == null) {
            return;
        }
        setName(session.getName());
        setLocation(session.getLocationName());
        copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
        copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
    }
    //</editor-fold>

    //<editor-fold desc="finders">
    /** The item (not deleted) that puts this session on the user's schedule, or null. */
    public static ScheduleItem scheduleItemForActivity(Session session) {
        // No session, or a session without an oid, gives null without a query.
        if (session == null || session.getOid() == null) {
            return null;
        }
        // ifnull makes a null status count as not deleted. A plain != would drop rows whose status
        // is null, because a comparison with NULL is never true in SQL.
        return findFirstByCriteria(ScheduleItem.class,
                "entity_table_name = ? AND entity_record_oid = ? AND ifnull(status, '') != ?",
                ACTIVITIES_TABLE, session.getOid(), Status.deleted.name());
    }

    public static ScheduleItem findWithRecordOid(String entityRecordOid) {
        if (entityRecordOid == null) {
            return null;
        }
        // Matches on the oid alone, whatever the table, and includes deleted items.
        return findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?", entityRecordOid);
    }

    /** The items not deleted and not declined by the user, by start time. */
    public static List<ScheduleItem> findAllNonDeclinedScheduleItems() {
        String ident = User.getInstance().getIdent();
        // With no ident, "" is bound, so the subquery only matches invitees whose ident is empty.
        return findByCriteria(ScheduleItem.class,
                "ifnull(status, '') != ? AND oid NOT IN (SELECT schedule_item_oid FROM schedule_item_invitees"
                        + " WHERE ident = ? AND state = ?)",
                new String[]{Status.deleted.name(), ident != null ? ident : "", ScheduleItemInvitee.State.DECLINED.value()},
                "start_datetime ASC, end_datetime ASC");
    }
    //</editor-fold>

    //<editor-fold desc="invitees">
    private int countInvitees(boolean organizers) {
        // is_organizer holds a number (1/0), or 't'/'f' as text; the number is compared as one.
        return (int) getCount(ScheduleItemInvitee.class, "schedule_item_oid = ? AND ifnull(is_organizer, 0) IN (CAST(? AS NUMERIC), ?)",
                getOid() != null ? getOid() : "", organizers ? "1" : "0", organizers ? "t" : "f");
    }

    private boolean userIsOrganizer() {
        String ident = User.getInstance().getIdent();
        // Without an ident, the user cannot be matched to an invitee row.
        if (ident == null) {
            return false;
        }
        ScheduleItemInvitee self = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ident, getOid());
        return self != null && self.isOrganizer();
    }

    /**
     * Tells (on the main thread) whether anyone besides the organizer is invited. The flag is
     * whether to look again when the answer was already given; it is looked up each time here.
     */
    public void hasInvitees(final HasInviteesCallback callback, boolean refresh) {
        // A null callback starts no lookup.
        if (callback == null) {
            return;
        }
        // Each call starts a new task, and the callback runs once for it.
        new AsyncTask<Void, Void, boolean[]>() {
            @Override
            protected boolean[] doInBackground(Void... params) {
                // Index 0 is whether any non-organizer is invited; index 1 is whether the user is
                // an organizer.
                return new boolean[]{countInvitees(false) > 0, userIsOrganizer()};
            }

            @Override
            protected void onPostExecute(boolean[] result) {
                callback.onCallback(result[0], result[1]);
            }
        }.execute();
    }

    /** Tells (on the main thread) whether the item has an organizer, that is, it is an appointment. */
    public void hasOrganizer(final HasInviteesCallback callback, boolean refresh) {
        if (callback == null) {
            return;
        }
        new AsyncTask<Void, Void, boolean[]>() {
            @Override
            protected boolean[] doInBackground(Void... params) {
                // The same pair as in hasInvitees, except that index 0 counts organizers.
                return new boolean[]{countInvitees(true) > 0, userIsOrganizer()};
            }

            @Override
            protected void onPostExecute(boolean[] result) {
                callback.onCallback(result[0], result[1]);
            }
        }.execute();
    }

    /** Gives (on the main thread) the user's own invitee row, or null. */
    public void getSelfScheduleItemInvitee(final GetSelfScheduleItemInviteeCallback callback) {
        if (callback == null) {
            return;
        }
        new AsyncTask<Void, Void, ScheduleItemInvitee>() {
            @Override
            protected ScheduleItemInvitee doInBackground(Void... params) {
                String ident = User.getInstance().getIdent();
                // With no ident there is no lookup, and the callback gets null.
                return ident == null ? null : ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ident, getOid());
            }

            @Override
            protected void onPostExecute(ScheduleItemInvitee invitee) {
                callback.onCallback(invitee);
            }
        }.execute();
    }

    /** Gives (on the main thread) the number of invitees who are not the organizer. */
    public void getInviteeCount(final InviteeCountCallback callback) {
        if (callback == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Organizers are not counted.
                return countInvitees(false);
            }

            @Override
            protected void onPostExecute(Integer count) {
                callback.onCallback(count);
            }
        }.execute();
    }
    //</editor-fold>

    //<editor-fold desc="IRemindable">
    @Override
    public String getTableName() {
        return "schedule_items";
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }

    @Override
    public String getReminderText() {
        // Start and end are formatted in the selected event's time zone, then ", location" follows
        // when there is one.
        String text = String.format("%s - %s",
                DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()),
                DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));
        // An empty location adds nothing, so there is no trailing comma.
        if (!TextUtils.isEmpty(getLocation())) {
            text += String.format(", %s", getLocation());
        }
        return text;
    }
    //</editor-fold>

    //<editor-fold desc="sync">
    @Override
    public String[][] getMappingFrom(String modelName) {
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject attributes, String objectClass) {
        // An item for a session names it only by activity_oid.
        if (attributes != null && !attributes.isNull("activity_oid") && getEntityTableName() == null) {
            // Set only when no table is named yet, so a table that came in the JSON is kept.
            setEntityTableName(ACTIVITIES_TABLE);
        }
    }

    @Override
    public JSONObject getSyncable() {
        JSONObject json = AggregateDeserializer.toJSON(this, "schedule_item");
        // Guarded for a null result or a missing schedule_item object. In either case the JSON
        // goes out unchanged.
        JSONObject item = json != null ? json.optJSONObject("schedule_item") : null;
        if (item != null) {
            // status is the local upload marker and is not sent. The timestamps and updated_by are
            // left out as well. Removing them changes only the JSON, not the row.
            item.remove("status");
            item.remove("updated_at");
            item.remove("updated_by");
            item.remove("created_at");
        }
        return json;
    }

    @Override
    public void onSyncSuccess(Object response) {
        if (!(response instanceof JSONObject)) {
            return;
        }
        JSONObject item = ((JSONObject) response).optJSONObject("schedule_item");
        if (item == null) {
            return;
        }
        String newOid = item.optString("oid", null);
        // A delete the server confirmed removes the row for good. No oid update or save follows.
        if (Status.deleted.name().equals(getStatus())) {
            delete();
            return;
        }
        if (newOid != null && !newOid.equals(getOid())) {
            // Takes the oid the server gave the item when it differs from the local one.
            updateWithNewOid(newOid);
        }
        // Clearing status marks the item as uploaded, and the save below stores that together with
        // the new updated_by.
        setStatus(null);
        setUpdatedBy("S");
        save();
    }
    //</editor-fold>

    @Override
    public String toString() {
        // Shows only the columns useful in logs.
        return "ScheduleItem " + getFormattedValues("oid", "name", "entity_table_name", "entity_record_oid", "start_datetime", "status");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
