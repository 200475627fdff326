package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * An event of the directory, stored in the app database (table events). The columns hold what the
 * app queries; the whole server JSON is kept in event_json, and the settings that only the JSON
 * carries are read from there.
 *
 * One event at a time is the selected (opened) one: its database is the EVENT database.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements Parcelable {
    private static final String TAG = "Event";

    /** Server JSON key (and column) names. */
    private static final String NAME = "name";
    private static final String SHORT_NAME = "short_name";
    private static final String DESCRIPTION = "description";
    private static final String LOCALITY = "locality";
    private static final String START_DATE = "start_date";
    private static final String END_DATE = "end_date";
    private static final String TIME_ZONE = "time_zone";
    private static final String PUBLISHED = "published";
    private static final String PREVIEW = "preview";
    private static final String IS_PRIVATE = "is_private";
    private static final String IS_HIDDEN = "is_hidden";
    private static final String IS_DOWNLOADED = "is_downloaded";
    private static final String EVENT_SECRET = "event_secret";
    private static final String FEATURES = "features";
    private static final String ICON_URL = "icon_url";
    private static final String EVENT_THUMB_URL = "event_thumb_url";
    private static final String DIRECTORY_INFO_URL = "directory_info_url";
    private static final String SYNC_URL = "sync_url";
    private static final String BIG_SYNC_URL = "big_sync_url";
    private static final String CHANGES_URL = "changes_url";
    private static final String DELETIONS_URL = "deletions_url";
    private static final String DATABASE_URL = "database_url";
    private static final String GAME_SETTINGS_URL = "game_settings_url";
    private static final String DEFAULT_HOME = "default_home";
    private static final String CONTENT_MODE = "content_mode";
    private static final String EVENT_JSON = "event_json";

    /**
     * Read and written only through the synchronized static methods, so it is guarded by the class
     * lock.
     */
    private static Event selectedEvent;

    /** Features an event can turn on; value() is the name in the event JSON's features list. */
    public enum Feature {
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        ATTENDEE_PROFILE_SETUP("attendee_profile_setup"),
        BEACON_TRIGGERS("beacon_triggers"),
        EXTERNAL_SHARING("external_sharing"),
        GAME("game"),
        HIDE_EVENT_SCHEDULE("hide_event_schedule"),
        LEAD_SCANNING("lead_scanning"),
        MESSAGING("messaging"),
        POLL("poll"),
        SESSION_RULES("session_rules"),
        SURVEY("survey"),
        UPDATED_SCHEDULE_FORMAT("updated_schedule_format");

        private final String value;

        Feature(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /** Features held back for compliance; value() is the name in the JSON's compliance_features list. */
    public enum ComplianceFeature {
        MESSAGING("messaging");

        private final String value;

        ComplianceFeature(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public Event() {
    }

    public Event(Parcel in) {
        super(in);
    }

    //<editor-fold desc="selected event">
    public static synchronized Event getSelectedEvent() {
        return selectedEvent;
    }

    /** The selected event's database is the one the event's queries go to. */
    public static synchronized void setSelectedEvent(Event event) {
        selectedEvent = event;
        // The event database is switched under the same lock as the selection; a null event clears
        // the database oid as well.
        com.pelnenix.bearing.client.util.db.StorageManager.setEventDatabaseOid(event == null ? null : event.getOid());
        com.pelnenix.bearing.client.global.service.CompassUriBuilder.refreshEventSpecificUrlMapping();
    }

    /** A null JSON clears the selection. */
    public static void setSelectedEvent(JSONObject eventJSON) {
        setSelectedEvent(eventJSON == null ? null : fromJSON(eventJSON));
    }

    /** Selects the stored event with this oid; null (or an unknown oid) clears the selection. */
    public static void setSelectedEvent(String eventOid) {
        setSelectedEvent(eventOid == null ? null : findFirstByOid(Event.class, eventOid));
    }

    /**
     * Selects the stored event with this oid; when it is not stored, an event made of the oid and
     * the name stands in for it, so that its database can still be opened.
     */
    public static void setSelectedEvent(String eventOid, String eventName) {
        if (eventOid == null) {
            setSelectedEvent((Event) null);
            return;
        }
        Event event = findFirstByOid(Event.class, eventOid);
        if (event == null) {
            event = new Event();
            event.setOid(eventOid);
            event.setName(eventName);
        }
        setSelectedEvent(event);
    }

    /**
     * Replaces the selected event by a newer copy of it. Returns true when the event is the selected
     * one and its values changed.
     */
    public static synchronized boolean updateSelectedEvent(Event event) {
        // An event that is not the selected one changes nothing and returns false.
        if (event == null || selectedEvent == null || event.getOid() == null
                || !event.getOid().equals(selectedEvent.getOid())) {
            return false;
        }
        // Only the stored JSON text is compared; two nulls count as equal. Columns that differ
        // while the JSON is identical count as unchanged.
        boolean changed = !TextUtils.equals(event.getAsString(EVENT_JSON), selectedEvent.getAsString(EVENT_JSON));
        // Local state the server JSON does not carry stays as it was.
        if (event.get(IS_DOWNLOADED) == null) {
            event.setIsDownloaded(selectedEvent.isDownloaded());
        }
        if (event.getEventSecret() == null) {
            event.setEventSecret(selectedEvent.getEventSecret());
        }
        if (changed) {
            // When unchanged, the selected instance stays and the event database is not switched
            // again.
            selectedEvent = event;
        }
        return changed;
    }

    public static JSONObject getSelectedEventJSON() {
        // Reads the selection once, so a concurrent change cannot mix two events.
        Event event = getSelectedEvent();
        return event != null ? event.toJSON() : null;
    }

    public static String getSelectedEventOid() {
        Event event = getSelectedEvent();
        return event != null ? event.getOid() : null;
    }

    /** The selected event's time zone, or the device's when none is selected. */
    public static TimeZone getSelectedEventTimeZone() {
        Event event = getSelectedEvent();
        return event != null ? event.getEventTimeZone() : TimeZone.getDefault();
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event event = getSelectedEvent();
        return event != null && event.featureEnabled(feature);
    }

    public static boolean isNAXEventSelected() {
        Event event = getSelectedEvent();
        return event != null && event.isNAXEvent();
    }
    //</editor-fold>

    //<editor-fold desc="finders">
    /**
     * The stored event with this oid, with the given secret set (when there is one), made the
     * selected event when select is true. Null when the event is not stored.
     */
    public static Event getEvent(String eventOid, String eventSecret, boolean select) {
        Event event = findFirstByOid(Event.class, eventOid);
        if (event == null) {
            return null;
        }
        // Written only when non-empty and different, so an empty secret never clears a stored one
        // and an unchanged secret causes no save.
        if (!TextUtils.isEmpty(eventSecret) && !eventSecret.equals(event.getEventSecret())) {
            event.setEventSecret(eventSecret);
            event.save();
        }
        if (select) {
            setSelectedEvent(event);
        }
        return event;
    }

    public static List<Event> getDownloadedEvents() {
        // Stored booleans may be "t" or "1"; the query matches both.
        return findByCriteria(Event.class, IS_DOWNLOADED + " in (?, ?)", new String[]{"t", "1"});
    }

    public static List<String> getDownloadedEventOids(Context context) {
        List<String> oids = new ArrayList<String>();
        for (Event event : getDownloadedEvents()) {
            oids.add(event.getOid());
        }
        return oids;
    }
    //</editor-fold>

    //<editor-fold desc="JSON">
    /**
     * Builds an event from the server's event JSON: the keys that are columns go to their columns,
     * the whole object to event_json. Null for a null JSON.
     */
    public static Event fromJSON(JSONObject eventJSON) {
        if (eventJSON == null || JSONObject.NULL.equals(eventJSON)) {
            return null;
        }
        Event event = new Event();
        LinkedHashMap<String, Class<?>> columns = event.propertyNamesAndTypes();
        Iterator<String> keys = eventJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Class<?> type = columns.get(key);
            // Keys that are not columns are kept only inside event_json. event_json and the
            // primary key are never taken from the server JSON.
            if (type == null || EVENT_JSON.equals(key) || ATTRIBUTES.PK.equals(key)) {
                continue;
            }
            Object value = eventJSON.opt(key);
            if (value == null || JSONObject.NULL.equals(value)) {
                // A JSON null clears the column.
                event.putNull(key);
            } else if (value instanceof JSONArray) {
                // Arrays such as features are stored as their JSON text; getFeatures parses it
                // back.
                event.put(key, value.toString());
            } else if (type == Boolean.class) {
                // Only a Boolean true, or a value whose text is "t", "1" or "true", gives true. A
                // number 1 gives true; "TRUE" and "yes" give false.
                event.put(key, value instanceof Boolean ? (Boolean) value : Boolean.valueOf("t".equals(value) || "1".equals(value.toString()) || "true".equals(value)));
            } else {
                event.put(key, value.toString());
            }
        }
        // The whole object is stored after the columns, so settings that are not columns can still
        // be read from it.
        event.put(EVENT_JSON, eventJSON.toString());
        return event;
    }

    /**
     * The event as the server's JSON, with the column values (which local changes such as the
     * downloaded flag and the secret go to) laid over it.
     */
    public JSONObject toJSON() {
        // Starts from the stored server JSON, then overwrites matching keys with the column
        // values.
        JSONObject json = eventJSON();
        try {
            for (String key : propertyNames()) {
                if (EVENT_JSON.equals(key) || ATTRIBUTES.PK.equals(key)) {
                    continue;
                }
                Object value = get(key);
                // A null column leaves the JSON's own value in place.
                if (value == null) {
                    continue;
                }
                if (propertyType(key) == Boolean.class) {
                    // Written as a JSON boolean, not the stored "t" or "1" text.
                    json.put(key, getAsBoolean(key));
                } else if (FEATURES.equals(key)) {
                    // Written back as an array, not as the stored array text.
                    json.put(key, new JSONArray(getFeatures()));
                } else {
                    json.put(key, value);
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", "could not build the event JSON", e);
        }
        return json;
    }

    private JSONObject eventJSON() {
        String json = getAsString(EVENT_JSON);
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                CCLogger.error(TAG, "eventJSON", "stored event JSON does not parse", e);
            }
        }
        // Empty or unparseable stored JSON gives an empty object, so every setting read from it
        // falls back to its default.
        return new JSONObject();
    }
    //</editor-fold>

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put(NAME, String.class);
        propertyNamesAndTypes.put(SHORT_NAME, String.class);
        propertyNamesAndTypes.put(DESCRIPTION, String.class);
        propertyNamesAndTypes.put(LOCALITY, String.class);
        propertyNamesAndTypes.put(START_DATE, String.class);
        propertyNamesAndTypes.put(END_DATE, String.class);
        propertyNamesAndTypes.put(TIME_ZONE, String.class);
        propertyNamesAndTypes.put(PUBLISHED, Boolean.class);
        propertyNamesAndTypes.put(PREVIEW, Boolean.class);
        propertyNamesAndTypes.put(IS_PRIVATE, Boolean.class);
        propertyNamesAndTypes.put(IS_HIDDEN, Boolean.class);
        propertyNamesAndTypes.put(IS_DOWNLOADED, Boolean.class);
        propertyNamesAndTypes.put(EVENT_SECRET, String.class);
        propertyNamesAndTypes.put(FEATURES, String.class);
        propertyNamesAndTypes.put(ICON_URL, String.class);
        propertyNamesAndTypes.put(EVENT_THUMB_URL, String.class);
        propertyNamesAndTypes.put(DIRECTORY_INFO_URL, String.class);
        propertyNamesAndTypes.put(SYNC_URL, String.class);
        propertyNamesAndTypes.put(BIG_SYNC_URL, String.class);
        propertyNamesAndTypes.put(CHANGES_URL, String.class);
        propertyNamesAndTypes.put(DELETIONS_URL, String.class);
        propertyNamesAndTypes.put(DATABASE_URL, String.class);
        propertyNamesAndTypes.put(GAME_SETTINGS_URL, String.class);
        propertyNamesAndTypes.put(DEFAULT_HOME, String.class);
        propertyNamesAndTypes.put(CONTENT_MODE, String.class);
        propertyNamesAndTypes.put(EVENT_JSON, String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        // A new map is built on every call.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    //<editor-fold desc="columns">
    public String getName() {
        return getAsString(NAME);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getShortName() {
        return getAsString(SHORT_NAME);
    }

    public String getEventDescription() {
        return getAsString(DESCRIPTION);
    }

    public String getLocality() {
        return getAsString(LOCALITY);
    }

    /** The time zone id, e.g. "America/New_York". */
    public String getTimeZone() {
        return getAsString(TIME_ZONE);
    }

    public TimeZone getEventTimeZone() {
        String id = getTimeZone();
        // TimeZone.getTimeZone gives GMT for an id it does not know, not the device zone.
        return TextUtils.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public boolean isPreview() {
        return getAsBoolean(PREVIEW);
    }

    public boolean getIsPrivate() {
        return getAsBoolean(IS_PRIVATE);
    }

    public boolean getIsHidden() {
        return getAsBoolean(IS_HIDDEN);
    }

    public boolean isDownloaded() {
        return getAsBoolean(IS_DOWNLOADED);
    }

    public void setIsDownloaded(boolean isDownloaded) {
        put(IS_DOWNLOADED, isDownloaded);
    }

    public String getEventSecret() {
        return getAsString(EVENT_SECRET);
    }

    public void setEventSecret(String eventSecret) {
        put(EVENT_SECRET, eventSecret);
    }

    public String getDatabaseUrl() {
        return getAsString(DATABASE_URL);
    }

    public void setDatabaseUrl(String databaseUrl) {
        put(DATABASE_URL, databaseUrl);
    }

    public String getEventThumbUrl() {
        String url = getAsString(EVENT_THUMB_URL);
        // Falls back to icon_url when there is no thumbnail URL.
        return TextUtils.isEmpty(url) ? getAsString(ICON_URL) : url;
    }

    public String getSyncUrl() {
        return getAsString(SYNC_URL);
    }

    public String getGameSettingsUrl() {
        return getAsString(GAME_SETTINGS_URL);
    }

    public String getDefaultHome() {
        return getAsString(DEFAULT_HOME);
    }

    /** "standard" unless the event says otherwise ("limited" for the lite content mode). */
    public String getContentMode() {
        String mode = getAsString(CONTENT_MODE);
        return TextUtils.isEmpty(mode) ? "standard" : mode;
    }

    /** The features list, stored as a JSON array. */
    public List<String> getFeatures() {
        String features = getAsString(FEATURES);
        if (TextUtils.isEmpty(features)) {
            // The empty list is immutable.
            return Collections.emptyList();
        }
        return stringList(features);
    }

    public boolean featureEnabled(Feature feature) {
        // An exact, case-sensitive match against value().
        return feature != null && getFeatures().contains(feature.value());
    }

    public boolean isComplianceFeatureEnabled(ComplianceFeature feature) {
        // compliance_features is not a column; it is read from the stored JSON on every call.
        JSONArray features = eventJSON().optJSONArray("compliance_features");
        if (feature == null || features == null) {
            return false;
        }
        return stringList(features.toString()).contains(feature.value());
    }

    private static List<String> stringList(String jsonArray) {
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            // Text that is not a JSON array is logged and gives an empty list.
            CCLogger.error(TAG, "stringList", "not a JSON array: " + jsonArray, e);
        }
        return list;
    }
    //</editor-fold>

    //<editor-fold desc="dates">
    /** Formats and parses the event's dates (yyyy-MM-dd) in the event's time zone. */
    public SimpleDateFormat getDateFormatter() {
        // A new formatter on each call, so callers may change or keep it without affecting others.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(getEventTimeZone());
        return formatter;
    }

    /** The start of the event's first day, in the event's time zone. */
    public Date getStartDate() {
        return SyncDateHelper.getDate(getAsString(START_DATE), getEventTimeZone());
    }

    /** The start of the event's last day, in the event's time zone. */
    public Date getEndDate() {
        return SyncDateHelper.getDate(getAsString(END_DATE), getEventTimeZone());
    }

    /** The first moment of the event. */
    public Date getStartDateUtc() {
        return getStartDate();
    }

    /** The moment the event's last day ends. */
    public Date getEndDateUtc() {
        Date end = getEndDate();
        if (end == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance(getEventTimeZone());
        cal.setTime(end);
        // One calendar day is added in the event's zone, so the end is midnight starting the day
        // after end_date. On a daylight-saving change that day is 23 or 25 hours long.
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /** A new calendar at the start of the event's first day, in the event's time zone. */
    public Calendar getStartCalendar() {
        Calendar cal = Calendar.getInstance(getEventTimeZone());
        Date start = getStartDate();
        if (start != null) {
            cal.setTime(start);
        }
        return cal;
    }

    /** True when time lies between the event's start and end, each widened by margin (ms). */
    public boolean isTimeWithinEventWindow(long time, long margin) {
        Date start = getStartDateUtc();
        Date end = getEndDateUtc();
        if (start == null || end == null) {
            return false;
        }
        // The start is inclusive and the end exclusive, each widened by margin. For example, a
        // margin of 3600000 extends the window by an hour on both sides.
        return time >= start.getTime() - margin && time < end.getTime() + margin;
    }

    /** True once the event's first day has begun (false without a start date). */
    public boolean hasStarted() {
        Date start = getStartDateUtc();
        return start != null && System.currentTimeMillis() >= start.getTime();
    }

    /** True once the event's last day is over (false without an end date). */
    public boolean hasEnded() {
        Date end = getEndDateUtc();
        return end != null && System.currentTimeMillis() >= end.getTime();
    }
    //</editor-fold>

    //<editor-fold desc="settings held in the event JSON">
    /** The appointment mode: "none", "internal" or "external". */
    public String getAppointmentMode() {
        // The default is "none" when the key is absent.
        return eventJSON().optString("appointment_mode", "none");
    }

    public String getAttendeeAttachmentsApi() {
        return optUrl("attendee_attachments_api");
    }

    public boolean getCcBranding() {
        // The default is true when the key is absent.
        return eventJSON().optBoolean("cc_branding", true);
    }

    /** Seconds of inactivity after which the user is logged out; null when the event sets none. */
    public Long getInactiveLimitSeconds() {
        JSONObject json = eventJSON();
        if (!json.has("inactive_limit_seconds") || json.isNull("inactive_limit_seconds")) {
            return null;
        }
        long seconds = json.optLong("inactive_limit_seconds", 0);
        // Zero, negative or non-numeric values count as no limit.
        return seconds > 0 ? seconds : null;
    }

    public boolean getSessionCapacityIntegrationEnabled() {
        return eventJSON().optBoolean("session_capacity_integration_enabled", false);
    }

    public boolean isSessionSchedulingEnabled() {
        return eventJSON().optBoolean("session_scheduling_enabled", true);
    }

    public boolean isMyScheduleEnabled() {
        return eventJSON().optBoolean("my_schedule_enabled", true);
    }

    public boolean isCheckinEnabled() {
        return eventJSON().optBoolean("checkin_enabled", false);
    }

    public boolean isInviteOnly() {
        return eventJSON().optBoolean("invite_only", false);
    }

    public boolean isLoginRequired() {
        return eventJSON().optBoolean("login_required", false);
    }

    /** A NAX event is one whose event type is "nax". */
    public boolean isNAXEvent() {
        // The comparison ignores case; a missing event_type gives "" and so false.
        return "nax".equalsIgnoreCase(eventJSON().optString("event_type"));
    }

    private String optUrl(String key) {
        JSONObject json = eventJSON();
        // isNull is true for a missing key too, so both a missing key and a JSON null give null.
        return json.isNull(key) ? null : json.optString(key, null);
    }
    //</editor-fold>

    @Override
    public String toString() {
        return "Event oid=" + getOid() + " name=" + getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
