package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateFormatterConstants;

import java.util.Date;

/**
 * What the sync helpers share: the server time of the last response, and the sync dates kept as
 * event settings (UTC).
 */
public abstract class AbstractSyncHelper {

    private Date lastResponseDate;

    /** The server's Date of the last response, the basis of the next sync; null before one. */
    public Date getLastResponseDate() {
        return lastResponseDate;
    }

    protected void setLastResponseDate(Date lastResponseDate) {
        this.lastResponseDate = lastResponseDate;
    }

    /** The date kept under the key, or null. */
    protected Date fetchSyncEventSetting(String key) {
        String value = EventSetting.settingValueForName(key);
        // Parsed as UTC, the zone persistSyncEventSetting writes with; both must use the same zone
        // or the date shifts.
        return value == null ? null : SyncDateHelper.getDate(value, DateFormatterConstants.UTC_TZ);
    }

    /** Keeps the date under the key; a null date is not kept. */
    public static void persistSyncEventSetting(String key, Date date) {
        // A null date leaves the earlier value in place; it does not clear it.
        if (date != null) {
            EventSetting.saveSettingValueForName(SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ), key);
        }
    }
}
