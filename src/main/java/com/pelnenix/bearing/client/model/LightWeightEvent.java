/*
 * Wraps a small JSON object holding an event summary and reads fields from it on demand, with
 * nothing parsed up front. Instances come from fromJSON, from fromEvent, which copies selected
 * fields of a full Event into such an object, or from a Parcel, which carries the JSON as one
 * string. Missing fields read as empty strings or false, and the date fields parse to local-time
 * Calendars for ordering.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.analytics.TrackedParameterValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LightWeightEvent implements Parcelable{

    public static final String TAG = Event.class.getSimpleName();

    /**
     * Single source of all field values, set to a non-null object by each of the three creation
     * paths.
     */
    JSONObject eventJson;

    private LightWeightEvent() {}

    public static LightWeightEvent fromJSON(JSONObject eventJson)
    {
        LightWeightEvent retval = null;
        if(eventJson != null) {
            // A null argument or the JSON null sentinel yields null instead of a wrapper.
            if (JSONObject.NULL.equals(eventJson)) {
                return retval;
            }

            retval = new LightWeightEvent();
            retval.setLightWeightEventJson(eventJson);
        }

        return retval;
    }

    public static LightWeightEvent fromEvent(Event event) {
        JSONObject tmp = new JSONObject();

        // JSONObject.put with a null value removes the key, so null event fields end up as absent
        // keys and read back as empty strings.
        try {
            tmp.put("oid",event.getOid());
            tmp.put("start_date",event.getAsString("start_date"));
            tmp.put("end_date", event.getAsString("end_date"));
            tmp.put("time_zone",event.getTimeZone());
            tmp.put("name",event.getName());
            tmp.put("description", event.getEventDescription());
            tmp.put("locality",event.getLocality());
            tmp.put("preview",event.isPreview());

            String type = generateEventTypeFromEvent(event);

            tmp.put("type",type);
            tmp.put("icon_url", event.getEventThumbUrl());

        } catch (JSONException e) {
            //do nothing;
        }
        return LightWeightEvent.fromJSON(tmp);

    }

    /**
     * Hidden takes precedence over private, so a hidden private event is typed "hidden".
     */
    private static String generateEventTypeFromEvent(Event event) {
        boolean isPrivate = event.getIsPrivate();

        if(event.getIsHidden()) {
            return "hidden";
        } else if(isPrivate) {
            return "locked";
        } else{
            return "public";
        }
    }

    public void setLightWeightEventJson(JSONObject eventJson) {this.eventJson = eventJson;}

    public String getOid() {
        return eventJson.optString("oid");
    }

    public Calendar getStartDate() {
        return getCalendarFromString(eventJson.optString("start_date"));
    }

    public String getStartDateAsString() {
        return eventJson.optString("start_date");
    }

    public Calendar getEndDate()    {
        return getCalendarFromString(eventJson.optString("end_date"));
    }

    public String getEndDateAsString() {
        return eventJson.optString("end_date");
    }

    public String getName() {
        return eventJson.optString("name");
    }

    public String getLocality() {
        return eventJson.optString("locality");
    }

    public String getType() {
        return eventJson.optString("type");
    }

    /**
     * optBoolean yields false when preview is absent.
     */
    public boolean getIsPreview() {
        return eventJson.optBoolean("preview");
    }

    public String getIconUrl() {
        return eventJson.optString("icon_url");
    }

    public String getDirectoryInfoUrl() {
        return eventJson.optString("directory_info_url");
    }

    public TrackedParameterValue getPrivacyLevelForMetric() {
        // getType() is an empty string when the key is absent, which falls to the default case and
        // counts as public.
        switch(this.getType()) {
            case "hidden":
                return TrackedParameterValue.EVENT_PRIVACY_LEVEL_HIDDEN;
            case "locked":
                return TrackedParameterValue.EVENT_PRIVACY_LEVEL_LOCKED;
            default:
                return TrackedParameterValue.EVENT_PRIVACY_LEVEL_PUBLIC;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The whole object goes into the parcel as one string, and the Parcel constructor reads
        // exactly that string back.
        parcel.writeString(eventJson.toString());
    }

    public static final Parcelable.Creator<LightWeightEvent> CREATOR = new Parcelable.Creator<LightWeightEvent>() {
        public LightWeightEvent createFromParcel(Parcel in) {
            return new LightWeightEvent(in);
        }

        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };

    private LightWeightEvent(Parcel in) {
        String readString = in.readString();
        JSONObject tmp;

        try {
            tmp = new JSONObject(readString);
        } catch (JSONException e) {
            //there was a problem parsing the string, so initialize to an empty JSONObject
            tmp = new JSONObject();
        }
        setLightWeightEventJson(tmp);

    }

    private Calendar getCalendarFromString(String dateString) {
        // Only a leading yyyy-MM-dd is read; parse stops there and ignores any time part, so the
        // Calendar is local midnight of that day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        TimeZone tz = TimeZone.getDefault();
        sdf.setTimeZone(TimeZone.getDefault());

        // Starts at the current time, which is what gets returned when parsing fails, including
        // for a missing date read as an empty string.
        Calendar localCal = Calendar.getInstance(tz);

        try {
            localCal.setTime(sdf.parse(dateString));
        } catch (ParseException e) {
            // do nothing
        }

        return localCal;
    }

    /**
     * Orders by start date, then by end date, each at day precision. Equal starts with an earlier
     * end give -1, equal starts and ends give 0, and every other case, including a later end on
     * the same start, gives 1.
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent event) {
        //compare the times of the LightWeightEvent with the one passed.
        //returns 1 if the Event passed in is before this on the time line.
        //returns -1 if the Event passed comes after this one.
        //returns 0 if these are equal
        if (this.getStartDate().before(event.getStartDate())) {
            return -1;
        }
        else if (this.getStartDate().equals(event.getStartDate())) {
            if (this.getEndDate().before(event.getEndDate())) {
                return -1;
            }
            else if (this.getStartDate().equals(event.getStartDate()) && this.getEndDate().equals(event.getEndDate())) {
                return 0;
            }
        }
        return 1;

    }
}
