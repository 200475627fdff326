/*
 * Exposes sync state and sync triggers for UI test automation. An instance wraps a
 * CCSyncTimeStampStore and turns its four last-sync timestamps, plus the current UTC time, into a
 * nested JSON object. The static getSyncTask maps a sync name to a freshly built ISyncTask and
 * falls back to a task that does nothing. The string constants serve both as JSON keys and as
 * accepted sync names, so renaming one changes the JSON shape and which names getSyncTask
 * recognises.
 */
package com.pelnenix.util.testing;

import android.os.Messenger;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for calabash testing
 *
 */
public class CalabashHelper
{
	/**
	 * getSyncTask matches only SYNC_AGGREGATE, SYNC_ATTENDEE and SYNC_USER_AGGREGATE; the big and
	 * incremental names are used only as JSON keys.
	 */
	public static String SYNC_AGGREGATE = "sync_aggregate";
	public static String SYNC_ATTENDEE = "attendee_sync";
	public static String SYNC_USER_AGGREGATE = "user_aggregate";
	public static String SYNC_AGGREGATE_BIG = "sync_aggregate_big_sync";
	public static String SYNC_AGGREGATE_INCREMENTAL = "sync_aggregate_incremental";
	public static String CURRENT_TIMESTAMP = "current_timestamp";
	public static String LAST_SYNC_TIMESTAMPS = "last_sync_timestamps"; 
	
	/**
	 * Read once when the class is initialised, so ApplicationDelegate must already hold a context
	 * by then; true only when the integration_testing integer resource is exactly 1.
	 */
	public static final boolean TESTING_INTEGRATION = ApplicationDelegate.getContext().getResources().getInteger(R.integer.integration_testing) == 1;
	
	private final CCSyncTimeStampStore ccSyncTimeStampStore;

    public static String TAG = "CalabashHelper";

    /**
     * Builds a new helper on every call; nothing is cached between calls.
     */
    public static CalabashHelper getInstance(CCSyncTimeStampStore ccSyncTimeStampStore){
        return new CalabashHelper(ccSyncTimeStampStore);
    }

    public CalabashHelper(CCSyncTimeStampStore ccSyncTimeStampStore){
    	this.ccSyncTimeStampStore = ccSyncTimeStampStore;
    }
    
    /**
     * Gets the sync timestamps.
     * 
     * @return 	JSONObject with the timestamps of last syncs
     */
    public JSONObject getSyncTimestamps()
    {
    	// The current time in the hub date format and in UTC, returned alongside the stored
    	// timestamps as a reference point.
    	final String currentTimestamp = DateUtility.localDateStringForDateAndFormat(new Date(System.currentTimeMillis()), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
    	
		final String lastIncrementalSyncTimestamp = this.ccSyncTimeStampStore.getAggregateIncrementalSyncTimeStamp();
		final String lastAttendeeSyncTimestamp = this.ccSyncTimeStampStore.getAttendeeSyncTimeStamp();
		final String lastUserAggregateSyncTimestamp = this.ccSyncTimeStampStore.getUserAggregateSyncTimeStamp();
		final String lastBigSyncTimestamp = this.ccSyncTimeStampStore.getBigSyncTimeStamp();
    	
		final JSONObject jsonTimestamps = new JSONObject();
		
		try
		{
			jsonTimestamps.put(CURRENT_TIMESTAMP, currentTimestamp);
			
			final JSONObject lastSyncTimestamps = new JSONObject();
			
			// With org.json, putting a null value removes the key, so a sync that has never stored
			// a timestamp is simply absent from the nested object.
			lastSyncTimestamps.put(SYNC_AGGREGATE_INCREMENTAL, lastIncrementalSyncTimestamp);
			lastSyncTimestamps.put(SYNC_AGGREGATE_BIG, lastBigSyncTimestamp);
			lastSyncTimestamps.put(SYNC_USER_AGGREGATE, lastUserAggregateSyncTimestamp);
			lastSyncTimestamps.put(SYNC_ATTENDEE, lastAttendeeSyncTimestamp);
			
			jsonTimestamps.put(LAST_SYNC_TIMESTAMPS, lastSyncTimestamps);
		}
		catch (JSONException e)
		{
			// On failure the partly filled object is returned rather than null.
			CCLogger.warn(TAG, "Error creating sync timestamp json " + e.getMessage());
		}
		
		return jsonTimestamps;
    }
    
    /**
     * Creates the sync task for the given type of sync
     * 
     * @param syncName 		The name of the type of sync
     * @return				The ISyncTask for that sync, or a no-op task for an unknown name
     */
    public static ISyncTask getSyncTask(String syncName)
    {
		// Create the desired sync task
		final ISyncTask syncTask;
		
		// A null name throws NullPointerException here. An unrecognised name, such as
		// SYNC_AGGREGATE_BIG, falls through to the no-op task.
		if (syncName.equals(SYNC_USER_AGGREGATE))
		{
			// Each task gets its own AtomicBoolean starting at false, so tasks from separate calls
			// share no state.
			syncTask = new UserAggregateSync(new AtomicBoolean(false));
		}
		else if (syncName.equals(SYNC_ATTENDEE))
		{
			syncTask = new AttendeeSync(new AtomicBoolean(false));
		}
		else if (syncName.equals(SYNC_AGGREGATE))
		{
			syncTask = new DatabaseSync(null, new AtomicBoolean(false));
		}
		else
		{
			// no op sync
			syncTask = new ISyncTask() 
			{
				@Override
				public void sync() {}
				
				@Override
				public void sync(Messenger handler) {}
				
				@Override
				public void interrupt() {}
			};
		}
    	
    	return syncTask;
    }
}
