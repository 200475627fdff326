/*
 * Models one schedule session stored in the activities table, with every field kept as a named
 * property in the superclass and typed by propertyNamesAndTypes. Location and track names are
 * resolved by looking up the related records. Subsessions are other sessions whose
 * parent_activity_oid points to this one. As an IRemindable it supplies the table name, title,
 * start time and text that Reminder copies and later uses to find the session again. Static
 * helpers turn capacity settings and user flags into a numeric status code, decide from that code
 * whether scheduling is allowed, and add a session to or remove it from the user's schedule off
 * the main thread.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActionResult;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Model object to represent a session in the event schedule.
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements IRemindable {

    public Session() {
    }

    /**
     * Hands the whole parcel to the superclass constructor; Session declares no instance fields of
     * its own to read.
     */
    public Session(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Builds a fresh map on every call, starting from the superclass's entries. propertyNames
        // and propertyType below each rebuild it too.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("activity_description", String.class);
        propertyNamesAndTypes.put("activity_code", String.class);
        propertyNamesAndTypes.put("location_name", String.class);
        propertyNamesAndTypes.put("location_oid", String.class);
        propertyNamesAndTypes.put("start_datetime", Date.class);
        propertyNamesAndTypes.put("end_datetime", Date.class);
        propertyNamesAndTypes.put("is_all_day", Boolean.class);
        propertyNamesAndTypes.put("track_oid", String.class);
        propertyNamesAndTypes.put("parent_activity_oid", String.class);
        propertyNamesAndTypes.put("child_sort_order", Integer.class);
        propertyNamesAndTypes.put("custom_one", String.class);
        propertyNamesAndTypes.put("custom_two", String.class);
        propertyNamesAndTypes.put("custom_three", String.class);
        propertyNamesAndTypes.put("custom_four", String.class);
        propertyNamesAndTypes.put("custom_five", String.class);
        propertyNamesAndTypes.put("icon_name", String.class);
        propertyNamesAndTypes.put("external_ref", String.class);
        propertyNamesAndTypes.put("capacity_type", String.class);
        propertyNamesAndTypes.put("session_state", String.class);
        propertyNamesAndTypes.put("featured", Boolean.class);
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

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getSessionDescription() {
        return getAsString("activity_description");
    }

    public void setSessionDescription(String sessionDescription) {
        put("activity_description", sessionDescription);
    }

    public String getSessionCode() {
        return getAsString("activity_code");
    }

    public void setSessionCode(String sessionCode) {
        put("activity_code", sessionCode);
    }

    /**
     * Get the name of the location where this session is being held.
     */
    public String getLocationName() {
        // If there's no location oid, then just return the location name as it is.
        if (null == getLocationOid()) return getAsString("location_name");

        // Check if the session holds a location object and get its name.
        Location location = Location.findFirstByOid(Location.class, getLocationOid());
        // Once a location_oid is set, the stored location_name is ignored. The name comes from the
        // Location record, and a missing record gives null rather than falling back to the stored
        // name.
        return location != null ? location.getName() : null;
    }

    public void setLocationName(String locationName) {
        put("location_name", locationName);
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public void setLocationOid(String locationOid) {
        put("location_oid", locationOid);
    }

    /**
     * Get the date/time when this session starts.
     */
    @Override
    public Date getStartDatetime() {
        // Reminder.updateAllReminders compares this value with the start time stored on the
        // reminder and recomputes the fire date when they differ.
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

    public boolean getIsAllDay() {
        return getAsBoolean("is_all_day");
    }

    public void setIsAllDay(Boolean isAllDay) {
        put("is_all_day", isAllDay);
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public void setTrackOid(String trackOid) {
        put("track_oid", trackOid);
    }

    public String getParentSessionOid() {
        return getAsString("parent_activity_oid");
    }

    public void setParentSessionOid(String parentSessionOid) {
        put("parent_activity_oid", parentSessionOid);
    }

    public Integer getColChildSortOrder() {
        return getAsInteger("child_sort_order");
    }

    public void setColChildSortOrder(Integer colChildSortOrder) {
        put("child_sort_order", colChildSortOrder);
    }

    public String getColCustomOne() {
        return getAsString("custom_one");
    }

    public void setColCustomOne(String colCustomOne) {
        put("custom_one", colCustomOne);
    }

    public String getColCustomTwo() {
        return getAsString("custom_two");
    }

    public void setColCustomTwo(String colCustomTwo) {
        put("custom_two", colCustomTwo);
    }

    public String getColCustomThree() {
        return getAsString("custom_three");
    }

    public void setColCustomThree(String colCustomThree) {
        put("custom_three", colCustomThree);
    }

    public String getColCustomFour() {
        return getAsString("custom_four");
    }

    public void setColCustomFour(String colCustomFour) {
        put("custom_four", colCustomFour);
    }

    public String getColCustomFive() {
        return getAsString("custom_five");
    }

    public void setColCustomFive(String colCustomFive) {
        put("custom_five", colCustomFive);
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public void setIconName(String iconName) {
        put("icon_name", iconName);
    }

    public String getExternalRef() {
        return getAsString("external_ref");
    }

    public void setExternalRef(String externalRef) {
        put("external_ref", externalRef);
    }

    public String getCapacityType() {
        return getAsString("capacity_type");
    }

    public void setCapacityType(String capacityType) {
        put("capacity_type", capacityType);
    }

    public String getSessionState() {
        return getAsString("session_state");
    }

    public void setSessionState(String sessionState) {
        put("session_state", sessionState);
    }

    public String getExternalSource() {
        return getAsString("external_source");
    }

    public void setExternalSource(String externalSource) {
        put("external_source", externalSource);
    }

    public boolean getFeatured() {
        return getAsBoolean("featured");
    }

    public void setFeatured(Boolean featured) {
        put("featured", featured);
    }

    public String getTrackName() {
        // Queries for the Track on each call and returns null when no track matches the oid.
        Track track = Track.findFirstByOid(Track.class, getTrackOid());
        return track != null ? track.getName() : null;
    }

    /**
     * Get a string representation of this session.
     */
    @Override
    public String toString() {
        // Calls getLocationName, so building this string may query the Location table.
        return " name=" + getName() + " locationName=" + getLocationName() + " startDate=" + getStartDatetime();
    }

    @Override
    public String getTableName() {
        // Reminder.getRemindable loads a Session for any entity table name other than
        // "schedule_items". Reminders created from a session store this name, and that lookup
        // depends on it.
        return "activities";
    }

    @Override
    public String getReminderTitle() {
        return getName();
    }

    @Override
    public String getReminderText() {

        // Formats both ends in the selected event's time zone, giving text of the form "<start> -
        // <end>". ", <location>" is appended only when the location name is non-empty, and
        // getLocationName is evaluated twice, each time possibly a lookup.
        String txtTimeRange = String.format("%s - %s",
                DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()),
                DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()));

        // If the session has a location, add it to the send summary text.
        if (!TextUtils.isEmpty(getLocationName()))
            txtTimeRange += String.format(", %s", getLocationName());

        return txtTimeRange;
    }

    public boolean userHasCheckedIn() {
        // Matches items on table name activities, this session's oid and the CHECKIN share type,
        // all inserted as quoted literals. The result is true when any such item exists.
        return null != SyncObject.findFirstByCriteria(CompassItem.class,
                String.format("%s = '%s'", "entity_table_name", "activities")
                        + " and " + String.format("%s = '%s'", "entity_record_oid", getOid())
                        + " and " + String.format("%s = '%s'", "share_type", CompassItem.ShareType.CHECKIN));
    }

    /**
     * Returns the list of subsessions for this session in ascending order by start time.
     */
    public List<Session> getSubsessions() {
        // Children are sorted by start time, with ties broken by end time. datetime() makes SQLite
        // compare the stored values as date-times.
        return findByCriteria(Session.class,
                "parent_activity_oid =?", new String[]{getOid()}, "datetime(start_datetime) ASC, datetime(end_datetime) ASC ");
    }

    /**
     * Gets session capacity status from this session.
     */
    public int getCapacityStatus(boolean roomAvailable, boolean userHasReservation, boolean userInvitedSession, User user) {
        // Fills in the capacity type, session state and external source from this session's stored
        // values.
        return getCapacityStatus(roomAvailable, getCapacityType(), getSessionState(),
                userHasReservation, userInvitedSession, getExternalSource(), user);
    }

    /**
     * Gets the capacity status code of a session or subsession from the given capacity type, session state,
     * invitation source and user flags.
     */
    public static int getCapacityStatus(boolean roomAvailable, String capacityType, String sessionState, boolean userHasReservation,
                                       boolean userInvitedSession, String sessionInvitationSource, User user) {

        // Capacity features disabled: only the first flag decides the status.
        if (!ApplicationSettings.isFeatureEnabled("session_capacity")) {
            return (roomAvailable ? 6 : 0);
        }

        // Only capacity type "limited" counts as limited, and a session can be full only when it
        // is limited, so a "full" state on an unlimited session is ignored.
        boolean capacitySpotsLimited = "limited".equals(capacityType);
        boolean capacityFull = capacitySpotsLimited && "full".equals(sessionState);

        // A reservation outranks every later check, including a full session: a limited session
        // gives 4, any other gives 7.
        if (userHasReservation) {
            return (capacitySpotsLimited ? 4 : 7);
        }

        // Room availability is checked before the user is touched, so user may be null for calls
        // that return here or earlier. From the next line on, user is dereferenced.
        if (roomAvailable) {
            return (capacitySpotsLimited ? 2 : 6);
        }

        boolean userLoggedIn = !TextUtils.isEmpty(user.getAccessToken());

        // Invitation source mismatch
        if (userLoggedIn && userInvitedSession && !TextUtils.isEmpty(sessionInvitationSource) &&
                !sessionInvitationSource.equalsIgnoreCase(user.getInvitationSource())) {
            // Reached only for a logged-in, invited user whose session source is set and differs,
            // ignoring case, from the user's own source. This check takes precedence over the full
            // check.
            return 5;
        }

        if (capacityFull) {
            return 1;
        }

        // Worked example: capacity type "limited", state "full", no reservation, no room and no
        // source mismatch returns 1. The same inputs with state "open" return 3, and an unlimited
        // session returns 0.
        return (capacitySpotsLimited ? 3 : 0);
    }

    /**
     * Runs the subsession query only for a Session; any other object gives false without a query.
     */
    public static boolean hasSubsessions(SyncObject sessionObj) {
        return (sessionObj instanceof Session) && !((Session)sessionObj).getSubsessions().isEmpty();
    }

    public static boolean isSubsession(SyncObject sessionObj) {
        // A null or an empty parent oid both count as top-level.
        return (sessionObj instanceof Session) && !TextUtils.isEmpty(((Session) sessionObj).getParentSessionOid());
    }

    /**
     * Adds a single session to or removes it from the user's schedule.
     */
    public static void toggleScheduleSingleAsync(Session session, final boolean schedule,
                                                 final ScheduleActionResult.ScheduleActionCallback callback) {
        // Uses the thread-pool executor, so this task can run alongside other AsyncTasks instead
        // of queueing on the serial default. There is no onPostExecute, so reporting back is left
        // to the User methods that receive the callback.
        new AsyncTask<Session, Void, Void>() {
            @Override
            protected Void doInBackground(Session... sessions) {
                // The user is fetched on the background thread when the task runs, not when it is
                // created.
                User user = User.getUser();
                if (schedule) {
                    user.addToSchedule(sessions[0], callback);
                } else {
                    user.removeFromSchedule(sessions[0], callback);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, session);
    }

    /**
     * Blocks scheduling for codes 1 and 5, which getCapacityStatus returns for a full limited
     * session and for an invitation-source mismatch. Every other code is allowed when a schedule
     * date exists.
     */
    public static boolean isSchedulingEnabled(boolean hasScheduleDate, int capacityStatus) {
        return (hasScheduleDate
                && capacityStatus != 5
                && capacityStatus != 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Recreates sessions through the Parcel constructor, which reads everything via the
     * superclass.
     */
    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator() {
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

}
