/*
 * Records and reads when syncs finished, in a private SharedPreferences file with one string key
 * per sync kind. A save formats the current time in UTC with the hub date format and writes it
 * through apply, which returns before the write reaches disk. Each getter returns the stored
 * string unchanged, or null if the key was never written. Only the user aggregate time has a save
 * method in this class.
 */
package com.pelnenix.util.testing;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * Remembers when each kind of sync last finished, for integration tests (CalabashHelper reports
 * them). Times are kept as UTC strings in the hub date format.
 */
public class CCSyncTimeStampStore {

    static final String PREFERENCES_NAME = "cc_sync_timestamps";
    static final String KEY_AGGREGATE_INCREMENTAL = "sync_aggregate_incremental";
    static final String KEY_AGGREGATE_BIG = "sync_aggregate_big_sync";
    static final String KEY_USER_AGGREGATE = "user_aggregate";
    static final String KEY_ATTENDEE = "attendee_sync";

    /**
     * Created lazily; the synchronized getInstance keeps two threads from each making one.
     */
    private static CCSyncTimeStampStore instance;

    public static synchronized CCSyncTimeStampStore getInstance() {
        if (instance == null) {
            instance = new CCSyncTimeStampStore();
        }
        return instance;
    }

    /**
     * Looked up on each call rather than kept in a field, so the singleton holds no state and
     * needs the application context only once a method runs.
     */
    private SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void saveNow(String key) {
        String now = DateUtility.localDateStringForDateAndFormat(new Date(), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
        preferences().edit().putString(key, now).apply();
    }

    public void saveUserAggregateSyncTimeStamp() {
        saveNow(KEY_USER_AGGREGATE);
    }

    /** The time of the last such sync, or null when none was recorded. */
    public String getUserAggregateSyncTimeStamp() {
        return preferences().getString(KEY_USER_AGGREGATE, null);
    }

    public String getAggregateIncrementalSyncTimeStamp() {
        return preferences().getString(KEY_AGGREGATE_INCREMENTAL, null);
    }

    public String getBigSyncTimeStamp() {
        return preferences().getString(KEY_AGGREGATE_BIG, null);
    }

    public String getAttendeeSyncTimeStamp() {
        return preferences().getString(KEY_ATTENDEE, null);
    }
}
