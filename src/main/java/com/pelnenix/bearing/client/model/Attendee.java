/*
 * Models an event attendee stored in the attendees table, built from server JSON or from a Parcel.
 * Two nested enums read event settings: one picks the name display order, the other the sort
 * columns. Those columns are joined into a sort_index string kept on the record. Parsing fills
 * ContentValues from JSON and then computes the sort index from the current sort setting.
 * isMostRecent compares the generation number with the stored copy to decide whether incoming data
 * is newer.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="attendees")
public class Attendee extends ContactablePerson implements Parcelable {
    static private final String TAG = Attendee.class.getSimpleName();

    /**
     * The display order comes from the attendeeDisplay event setting, which must hold the exact
     * constant name.
     */
    public enum AttendeeDisplayOrder {
        fnln("fnln"),
        lnfn("lnfn");

        private String value;
        private static final String TAG = "Attendee$AttendeeDisplayOrder";

        private AttendeeDisplayOrder(String attendeeDisplayOrder) {
            value = attendeeDisplayOrder;
        }
        
        public static AttendeeDisplayOrder get(){
            
            String u = EventSetting.settingValueForName("attendeeDisplay");
            
            // A missing or empty setting defaults to fnln. Any other value must equal a constant
            // name exactly, or valueOf throws IllegalArgumentException.
            if(TextUtils.isEmpty(u)){
                return fnln;
            } else {
                return valueOf(u);
            }

        }
  }

    /**
     * Each constant names the column keys generateSortIndex joins, in priority order. LNAME and
     * FNAME set no tertiary key.
     */
    public enum AttendeeSortOrder {
        LNAME("lname", "last_name",          "first_name"),
        FNAME("fname", "first_name",         "last_name"),
        STATE("state", "state",              "last_name", "first_name"),
        COMPANY("company", "organization_name", "last_name", "first_name");

        private String value;
        private String primarySort;
        private String secondarySort;
        private String tertiarySort;
        private static AtomicBoolean hasChanged = new AtomicBoolean(false);
        private static boolean allowHasChanged = false;

        private AttendeeSortOrder(String attendeeSortOrder, String primarySort, String secondarySort) {
            value = attendeeSortOrder;
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
        }

        private AttendeeSortOrder(String attendeeSortOrder, String primarySort, String secondarySort, String tertiarySort) {
            value = attendeeSortOrder;
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
            this.tertiarySort = tertiarySort;
        }

        public String getPrimarySort() {
            return primarySort;
        }

        public String getSecondarySort() {
            return secondarySort;
        }

        public String getTertiarySort() {
            return tertiarySort;
        }

        public static AttendeeSortOrder get() {
            String u = EventSetting.settingValueForName("attendeeOrder");

            // The stored value is upper-cased before lookup, so "lname" maps to LNAME. An empty
            // value defaults to FNAME, and an unknown one makes valueOf throw.
            return TextUtils.isEmpty(u) ? FNAME : valueOf(u.toUpperCase());
        }

        /**
         * Compares the sort method recorded under last_attendee_sort_method with the current
         * attendeeOrder setting.
         */
        public static boolean hasChanged() {
            AttendeeSortOrder.allowHasChanged(false);

            //get the original sort setting
            String originalAttendeeSortSetting = EventSetting.settingValueForName("last_attendee_sort_method");
            String newAttendeeSortSetting = EventSetting.settingValueForName("attendeeOrder");
            if(originalAttendeeSortSetting == null && newAttendeeSortSetting == null) {
                hasChanged.set(false);
            }
            else {
                // With both settings missing, nothing changed. With only the recorded one missing,
                // it counts as changed. Otherwise, for example "fname" against "lname", any
                // difference counts as changed.
                hasChanged.set(originalAttendeeSortSetting == null || !originalAttendeeSortSetting.equals(newAttendeeSortSetting));
            }
            return hasChanged.get();
        }

        public static void allowHasChanged(boolean allow) {
            allowHasChanged = allow;
        }
    }

    public Attendee() {
        super();
    }

    public Attendee(Parcel in) {
        super(in);
    }

    public Attendee (ContentValues properties) {
        initialize(properties);
    }

    /**
     * Extends the inherited contact-person properties with the attendee-specific columns. The two
     * methods below rebuild this map on each call.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("visible_on_attendee_list", Boolean.class);
        map.put("sort_index", String.class);
        map.put("ident", String.class);
        map.put("contact_id", String.class);
        map.put("messaging_id", String.class);
        map.put("generation", String.class);
        map.put("is_confirmed", String.class);
        map.put("messaging_activated", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String key) {
        return propertyNamesAndTypes().get(key);
    }

    public boolean isVisibleOnAttendeeList() {
        return getAsBoolean("visible_on_attendee_list");
    }

    public void setVisibleOnAttendeeList(boolean visibleOnAttendeeList) {
        put("visible_on_attendee_list", visibleOnAttendeeList);
    }

    public String getSortIndex() {
        return getAsString("sort_index");
    }

    public void setSortIndex(String sortIndex) {
        put("sort_index",sortIndex);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    public String getContactId() {
        return getAsString("contact_id");
    }

    public void setContactId(String contactId) {
        put("contact_id", contactId);
    }

    public String getMessagingId() {
        return getAsString("messaging_id");
    }

    public void setMessagingId(String messagingId) {
        put("messaging_id", messagingId);
    }

    public int getGeneration() {
        return getAsInteger("generation");
    }

    public void setGeneration(int generation) {
        put("generation",generation);
    }

    public boolean isConfirmed() {
        return getAsBoolean("is_confirmed");
    }

    public void setIsConfirmed(boolean confirmed) {
        put("is_confirmed", confirmed);
    }

    public boolean getMessagingActivated() {
        return getAsBoolean("messaging_activated");
    }

    public void setMessagingActivated(boolean messagingActivated) {
        put("messaging_activated", messagingActivated);
    }

    public String getSortKey() {
        return getAsString("sort_key");
    }

    public void setSortKey(String sortKey) {
        put("sort_key", sortKey);
    }

    @Override
    public String toString() {
        final StringBuilder m_sb =  new StringBuilder();
        m_sb.append(" oid=");
        m_sb.append(this.getOid());
        m_sb.append(" firstName=");
        m_sb.append(this.getFirstName());
        m_sb.append(" lastName=");
        m_sb.append(this.getLastName());

        return m_sb.toString();
    }

    // is the attendee local copy generation smaller from newAttendee generation
    public boolean isMostRecent() {
        Attendee localAttendee = Attendee.findFirstByOid(Attendee.class, this.getOid());
        try {
            // The stored copy is older when its generation is lower; no stored copy also counts as
            // newer. A NullPointerException while reading a generation is treated as newer as
            // well.
            return (localAttendee == null) || (localAttendee.getGeneration() < this.getGeneration());
        } catch (NullPointerException e) {
            return true;
        }
    }

    /**
     * Fills the caller's ContentValues and Attendee, both of which must be non-null. A JSON null
     * returns null. Missing keys fall back to the opt defaults: empty string, 0 or false.
     */
    public static Attendee parseAttendee (JSONObject attendeesJSON, Attendee attendee, ContentValues cv) {
        if (JSONObject.NULL.equals(attendeesJSON)) return null;

        cv.put("contact_id", attendeesJSON.optString("contact_id"));
        cv.put("generation", attendeesJSON.optInt("generation"));
        cv.put("ident", attendeesJSON.optString("ident"));
        cv.put("is_confirmed", attendeesJSON.optBoolean("is_confirmed"));
        cv.put("is_public", attendeesJSON.optBoolean("is_public"));
        cv.put("messaging_activated", attendeesJSON.optBoolean("messaging_activated"));
        cv.put("messaging_id", attendeesJSON.optString("messaging_id"));
        cv.put("oid", attendeesJSON.optString("oid"));
        // The server key is "visible", while the column is visible_on_attendee_list.
        cv.put("visible_on_attendee_list", attendeesJSON.optBoolean("visible"));
        cv.put("sort_key", attendeesJSON.optString("sort_key"));

        JSONObject profile = attendeesJSON.optJSONObject("profile");

        // The nested profile object, which may be absent, is merged into the same ContentValues
        // before they are applied.
        savePublicAttributesContentValues(cv, profile);

        attendee.setContentValues(cv);
        // The sort index is computed only after the content values are set, because it reads the
        // name and sort columns from them.
        attendee.generateSortIndex(AttendeeSortOrder.get());

        return attendee;
    }

    public static Attendee parseAttendee (JSONObject formatJSON, AttendeeSortOrder sortOrder) throws JSONException  {
        JSONObject attendeeJson;
        // Accepts either a wrapper object with an "attendee" key or the attendee object itself.
        if(formatJSON.has("attendee")) {
            attendeeJson = formatJSON.getJSONObject("attendee");
        }
        else {
            attendeeJson = formatJSON;
        }

        // fromJSON returns null when ident is missing, and then no sort index is generated.
        Attendee attendee = Attendee.fromJSON(attendeeJson);
        if (attendee != null) {
            attendee.generateSortIndex(sortOrder);
        }
        return attendee;
    }

    public static Attendee fromJSON(JSONObject attendeesJSON) {
        if (attendeesJSON != null) {
            if (JSONObject.NULL.equals(attendeesJSON)) return null;

            ContentValues properties = Attendee.jsonToContentValues(attendeesJSON);

            // A missing or non-boolean visibility defaults to visible; the is_confirmed default
            // below is false.
            try {
                properties.put("visible_on_attendee_list", Boolean.valueOf(attendeesJSON.getBoolean("visible_on_attendee_list")));
            } catch (JSONException e) {
                properties.put("visible_on_attendee_list", Boolean.valueOf(true));
            }

            try {
                properties.put("is_confirmed", Boolean.valueOf(attendeesJSON.getBoolean("is_confirmed")));
            } catch (JSONException e) {
                properties.put("is_confirmed", Boolean.valueOf(false));
            }

            // ident is required: without it the attendee is logged as invalid and null is
            // returned.
            try {
                properties.put("ident",attendeesJSON.getString("ident"));
            } catch (JSONException invIdent) {
                CCLogger.error(TAG, "fromJSON: ", "an attendee without an ident is invalid.");
                return null;
            }
            return new Attendee(properties);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Joins the non-empty sort column values with single spaces and stores the result as
     * sort_index. For example, LNAME with last_name "Smith" and first_name "Ann" gives "Smith
     * Ann". An empty primary value is replaced by a fixed placeholder character, so the index is
     * never empty.
     */
    public String generateSortIndex (AttendeeSortOrder sortOrder) {
        StringBuilder sortIndex = new StringBuilder();

        String primarySortValue = this.getAsString(sortOrder.getPrimarySort());
        String secondarySortValue = this.getAsString(sortOrder.getSecondarySort());
        String tertiarySortValue = this.getAsString(sortOrder.getTertiarySort());

        sortIndex.append(TextUtils.isEmpty(primarySortValue) ? "\u200e" : primarySortValue);
        if(!TextUtils.isEmpty(secondarySortValue)) {
            sortIndex.append(" ").append(secondarySortValue);
        }
        if(!TextUtils.isEmpty(tertiarySortValue)) {
            sortIndex.append(" ").append(tertiarySortValue);
        }

        this.setSortIndex(sortIndex.toString());

        return sortIndex.toString();
    }

    /**
     * Parcelable requires this creator to rebuild attendees from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Attendee> CREATOR
            = new Parcelable.Creator<Attendee>() {
        public Attendee createFromParcel(Parcel in) {
            return new Attendee(in);
        }

        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };

    /**
     * Get the user friendly name for the attendee.
     *
     * @param displayOrderResourceNameId The resource ID for the attendee display order
     * @return The user friendly name based on the passed in format
     */
    public String getUserFriendlyReadableName(int displayOrderResourceNameId) {
        // Only attendees visible on the list get a formatted real name. Hidden ones get a "hidden"
        // string when they have an oid and an "unavailable" string when they do not.
        if(this.isVisibleOnAttendeeList()) {
            return new FullName(getFirstName(), getLastName(), null, getSuffix(), displayOrderResourceNameId).toString();
        }
        else {
            if(!TextUtils.isEmpty(this.getOid())) {
                return ApplicationDelegate.getContext().getString(R.string.attendee_name_hidden);
            }
            else {
                return ApplicationDelegate.getContext().getString(R.string.attendee_name_unavailable);
            }
        }
    }

    @Override
    public String getSocialDataEntityTableName() {
        return "attendees";
    }

    @Override
    public String getSocialDataEntityOid() {
        return this.getOid();
    }

    /**
     * Includes the name, state and organization columns that the AttendeeSortOrder keys read.
     */
    public static final String[] COLUMNS = { "oid", "ident", "first_name", "last_name", "suffix", "job_title", "organization_oid", "organization_name", "state", "avatar_url", "updated_at" };
}
