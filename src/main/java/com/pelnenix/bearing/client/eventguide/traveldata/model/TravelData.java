package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;
import com.pelnenix.util.CCLogger;

import java.util.Calendar;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Base for travel records backed by a raw JSON object; reads return null rather than throwing when
 * content is unset or a key is missing.
 */
public abstract class TravelData implements ITravelData {

    private JSONObject content;

    public TravelData(){}

    public void setContent(JSONObject content) { this.content = content; }

    /**
     * Null when content is unset, the key is absent, or the value is JSON null; non-string values
     * come back as their string form.
     */
    public String getStringFromKey(String key){
        String result = null;
        if (content != null && !content.isNull(key)) {
            result = content.optString(key);
        }
        return result;
    }

    public Calendar getCalendarFromKey(String key) {
        Calendar result = null;
        if ((content != null) && (!content.isNull(key))) {
            // ZZ expects an offset with a colon, e.g. "2017-03-04T10:15:00-05:00".
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
            try {
                // withOffsetParsed keeps the offset from the string as the zone instead of
                // converting to the default zone; toCalendar(null) uses the default locale.
                result = formatter.withOffsetParsed().parseDateTime(content.optString(key)).toCalendar(null);
            } catch (IllegalArgumentException exception) {
                // A malformed date is logged and yields null, so the caller skips the item instead
                // of failing.
                String errorText = "Error parsing date: " + content.optString(key) + "\n Error: " + exception.getMessage();
                CCLogger.error(TravelData.class, "getCalendarFromKey", errorText);
            }
        }
        return result;
    }

    protected void addTravelDataViewItemTypeString(List travelDataViewItems, String fieldKey, int titleStringRes) {
        final String content = getStringFromKey(fieldKey);
        // Skips both missing and empty values, so no item is added without text.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // item type 2 is the plain string view type
        travelDataViewItems.add(
                new TravelDataViewItem.Builder()
                        .itemType(2)
                        .titleStringRes(titleStringRes)
                        .content(content)
                        .build());
    }

    /**
     *
     * @param travelDataViewItems the list the new item is added to
     * @param calendarKey the key of the date value in the content JSON
     * @param titleStringRes id of string resource used for the visible title
     * @param type The viewType of the item being added, i.e. time, date, dateTime.
     */
    protected void addTravelDataViewItemTypeCalendar(List travelDataViewItems, String calendarKey, int titleStringRes, int type) {
        Calendar calendar = getCalendarFromKey(calendarKey);
        // Missing or unparseable dates add no item.
        if (calendar == null) {
            return;
        }
        travelDataViewItems.add(
                new TravelDataViewItem.Builder()
                        .itemType(type)
                        .titleStringRes(titleStringRes)
                        .calendar(calendar)
                        .build());
    }
}
