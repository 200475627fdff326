/*
 * Models one invitee row of a schedule item, keyed by ident and schedule_item_oid, with its answer
 * state and organizer flag held in the superclass's property values. Invitees are created locally
 * inside a database transaction: the host is added as organizer and each other attendee as
 * pending, and any ident already stored for that item is skipped. The State enum turns the stored
 * state string into a fixed set of answers. getSyncable builds the JSON sent upstream minus the
 * server timestamps, and the overridden save fills in a false organizer flag when none was set.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements AggregateMappable, IUpSyncable {

    /**
     * Each constant pairs the stored string with a display label. All but NEW read their label
     * from the application context's resources when the enum is first loaded, so that context must
     * be available before any State is used.
     */
    public static enum State {
        NEW("new", "New"),
        PENDING("pending", ApplicationDelegate.getContext().getString(R.string.universal_pending)),
        ACCEPTED("accepted", ApplicationDelegate.getContext().getString(R.string.schedule_schedule_item_accept_button)),
        DECLINED("declined", ApplicationDelegate.getContext().getString(R.string.schedule_schedule_item_decline_button));

        private String val;
        private String displayVal;

        State(String val, String displayVal) {
            this.val = val;
            this.displayVal = displayVal;
        }

        public String value() {
            return val;
        }

        /**
         * Matches exact stored strings only, so null, an empty string or an unknown value such as
         * "Accepted" all fall through to NEW.
         */
        public static State from(String targetVal) {
            if (ACCEPTED.value().equals(targetVal)) {
                return ACCEPTED;

            } else if (DECLINED.value().equals(targetVal)) {
                return DECLINED;

            } else if (PENDING.value().equals(targetVal)) {
                return PENDING;

            } else {
                return NEW;
            }
        }
    }

    /**
     * Get the OID for the associated schedule item for this invitee.
     */
    public String getScheduleItemOID() {
        return getAsString("schedule_item_oid");
    }

    public void setScheduleItemOid(String oid) {
        put("schedule_item_oid", oid);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    /**
     * Get the state of this schedule item invitee.
     * @return ScheduleItemInvitee.State
     */
    public State getState() {
        return State.from(getAsString("state"));
    }

    /** The invitee's answer (the same as getState). */
    public State getAttendeeState() {
        return getState();
    }

    public void setState(String state) {
        put("state", state);
    }

    public boolean isOrganizer() {
        return getAsBoolean("is_organizer");
    }

    public Boolean getIsOrganizer() {
        return isOrganizer();
    }

    public void setIsOrganizer(Boolean isOrganizer) {
        put("is_organizer", isOrganizer);
    }

    /**
     * Stores the enum's stored string, not its display label, then goes through this class's save
     * so the organizer default still applies.
     */
    public void saveWithState(State state) {
        setState(state.value());
        save();
    }

    public interface AssociatedScheduleItemCallback {
        void onCallback(ScheduleItem si);
    }

    /**
     * Does nothing for a null callback. Otherwise it looks up the schedule item by this invitee's
     * schedule_item_oid on a background thread and hands whatever the lookup returned to the
     * callback on the main thread in onPostExecute.
     */
    public void getAssociatedScheduleItem(final AssociatedScheduleItemCallback callback) {

        if (callback == null) {
            return;
        }

        (new AsyncTask<Void, Void, Void>() {
            private ScheduleItem si;

            @Override
            protected Void doInBackground(Void... params) {
                si = SyncObject.findFirstByOid(ScheduleItem.class, getScheduleItemOID());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.onCallback(si);
                }
            }
        }).execute();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("schedule_item_oid", String.class);
        propertyNamesAndTypes.put("ident", String.class);
        propertyNamesAndTypes.put("state", String.class);
        propertyNamesAndTypes.put("is_organizer", Boolean.class);
        return propertyNamesAndTypes;
    }

    @Override
    public String[][] getMappingFrom(String keyPath) {
        // Declares no key-path mappings, whatever key path is asked for.
        return new String[][]{};
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /**
     * Strips the server-managed timestamp and author keys from the nested invitee object before it
     * goes upstream. It accepts null because getSyncable passes optJSONObject's result, which is
     * null when that key is absent.
     */
    private void prune(final JSONObject forOutput) {
        if (forOutput == null) return;
        forOutput.remove("updated_at");
        forOutput.remove("updated_by");
        forOutput.remove("created_at");
    }

    @Override
    public void onSyncSuccess(Object response) {

    }

    @Override
    public void appendExtraDeserializedValues(JSONObject attributes, String objectClass) {

    }

    @Override
    public JSONObject getSyncable() {
        // The serializer nests the fields under the "schedule_item_invitee" key; only that inner
        // object is pruned, and the outer wrapper is what gets returned.
        JSONObject json = AggregateDeserializer.toJSON(this, "schedule_item_invitee");
        prune(json.optJSONObject("schedule_item_invitee"));
        return json;
    }

    /**
     * True when at least one row already pairs this ident with this schedule item. createInvitee
     * uses it to avoid inserting a duplicate pair.
     */
    private static boolean doesInviteeExist(String ident, String scheduleOid) {
        return getCount(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?",
                ident, scheduleOid) > 0;
    }

    /** The invitee of the schedule item whose ident is the given user name (the user's email); its callers give the item's oid first. */
    public static ScheduleItemInvitee findInviteeByEmailAndScheduleItemOid(String scheduleOid, String email) {
        return findFirstByIdentAndScheduleItem(email, scheduleOid);
    }

    /**
     * Takes ident first and schedule item oid second, the reverse of
     * findInviteeByEmailAndScheduleItemOid's parameter order.
     */
    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleOid) {
        return SyncObject.findFirstByCriteria(ScheduleItemInvitee.class,
                "ident = ? AND schedule_item_oid = ?", ident, scheduleOid);
    }

    /**
     * Add the host and the given attendees as invitees of the schedule item and save them in the DB.
     * @param attendees
     */
    public static List<ScheduleItemInvitee> addAttendeesToScheduleItemInLocalDb(final String hostIdent, final String scheduleOid, final List<Attendee> attendees)
    {
        // Collects only the attendee invitees actually created; the host's organizer row is saved
        // but never added here.
        final List<ScheduleItemInvitee> invitees = new ArrayList<ScheduleItemInvitee>();

        // Load any attendees directly into the Guide DB.
        boolean txSuccess = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                // Add the host as the organizer of the schedule item.
                ScheduleItemInvitee.createInvitee(hostIdent, scheduleOid, true);

                // Add each of the attendees as an invitee of the schedule item.
                if (attendees != null && attendees.size() > 0) {
                    for (final Attendee attendee : attendees) {
                        // Returns null when this attendee is already an invitee. For example,
                        // attendees A and B where B was invited earlier yields a result list of
                        // just A.
                        ScheduleItemInvitee invitee = ScheduleItemInvitee.createInvitee(attendee.getIdent(), scheduleOid, false);
                        if (invitee != null)
                            invitees.add(invitee);
                    }
                }
                return true;
            }
        });

        // On a failed transaction the partly filled list is dropped and an immutable empty list is
        // returned instead.
        if (!txSuccess) {
            return Collections.emptyList();
        }

        return invitees;
    }

    /**
     * Returns null without saving when the ident and item pair already exists. Organizers are
     * saved with no state, so their getState reports NEW; every other invitee starts as PENDING.
     */
    private static ScheduleItemInvitee createInvitee(String attendeeIdent, String scheduleOid, boolean isOrganizer) {

        ScheduleItemInvitee invitee = null;
        // Check if the attendee was already added. Duplicate user entries can
        // trigger the unique constraint of the db table, thus it should be checked before adding.
        if (!ScheduleItemInvitee.doesInviteeExist(attendeeIdent, scheduleOid)) {

            // Add the attendee as an invitee for this schedule item.
            invitee = new ScheduleItemInvitee();
            invitee.setIdent(attendeeIdent);
            invitee.setIsOrganizer(isOrganizer);
            invitee.setScheduleItemOid(scheduleOid);
            if (!isOrganizer) {
                invitee.setState(ScheduleItemInvitee.State.PENDING.value());
            }
            invitee.save();
        }

        return invitee;
    }

    @Override
    public long save() {
        // Checks for the key, not its value, so only a flag that was never put is defaulted to
        // false; an explicitly stored value is kept.
        if (!getContentValues().containsKey("is_organizer")) {
            setIsOrganizer(false);
        }
        return super.save();
    }
}
