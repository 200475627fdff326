/*
 * Stores named event settings as rows of the event_settings table, each holding an attribute name,
 * a text value and a flag marking a user setting. Static helpers look up a setting by name, read
 * or write its value either synchronously or on the AsyncTask thread pool, test it as a boolean
 * and delete it. Each helper works on the first row found for the name. Saving an instance first
 * deletes any existing row with the same name, so each name keeps one row. Logout cleanup removes
 * the user settings, and another helper clears the last down-sync value in each downloaded event's
 * own database.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;

@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject implements IUserSettingable {
    public static final String TAG = "EventSetting";

    public EventSetting() {
        super();
    }

    /**
     * Adds the three setting columns; is_user_setting is typed Boolean, and cleanupOnLogout
     * matches that column against "1".
     */
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    	LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
		map.put("attribute_name", String.class);
		map.put("attribute_value", String.class);
		map.put("is_user_setting", Boolean.class);

		return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

	/** Ensures that setting is only saved once.  It is deleted on save if it already exists. */
	public long saveWithUpdatedAt(Date date) {
		// Ensure that the setting is only saved once.
		EventSetting setting = findFirstByCriteria(EventSetting.class, "attribute_name = ?", getAttributeName());
		// The existing row is removed before the inherited save writes this one, so the name keeps
		// a single row; here the name is bound as a query parameter.
		if (setting != null) {
			setting.delete();
		}
		
		return super.saveWithUpdatedAt(date);
	}

	/**
	 * Returns the first setting whose name matches, or null when none does.
	 */
	public static EventSetting settingForName(String key) {
		// single quotes are doubled so the key stays inside the SQL string literal
		String criteria = String.format(" %s = '%s'", "attribute_name", key == null ? null : key.replace("'", "''"));
		
		return findFirstByCriteria(EventSetting.class, criteria);
	}
	
	public static String settingValueForName(String key) {
		EventSetting setting = settingForName(key);
		
		return setting != null ? setting.getAttributeValue() : null;
	}

    /**
     * Runs saveSettingValueForName on the shared AsyncTask thread pool and returns at once; the
     * caller gets no result, and failures only reach the log.
     */
    public static void saveSettingValueForNameAsync(final String value, final String key, final boolean isUserSetting) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                saveSettingValueForName(value,key,isUserSetting);
                return null;
            }
        };
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
    }
	/**
	 * Returns null without touching the database when value or key is null. An existing row is
	 * updated in place, otherwise a new one is created; either way the user flag is overwritten
	 * with the given one. Save errors are logged, and the unsaved setting is still returned.
	 */
	public static EventSetting saveSettingValueForName(String value, String key, boolean isUserSetting) {
		EventSetting setting = null;

		if (value == null || key == null) {
			return setting;
		}
		
		setting = settingForName(key);

		try {
			if (setting == null) {				
				setting = new EventSetting();
				setting.setAttributeName(key);
				setting.setIsUserSetting(isUserSetting);
				setting.setAttributeValue(value);
				setting.save();
			} else {
				setting.setAttributeValue(value);
				setting.setIsUserSetting(isUserSetting);
				setting.save();
			}
		} catch (Exception e) {
			String errorMessage = String.format("Error saving setting to database. name = %s, value = %s, isUserSetting = %s. Error message = %s", key, value, isUserSetting, e.getLocalizedMessage());
			CCLogger.error(TAG, "saveSettingValueForName", errorMessage, e);
		}

        return setting;
    }
	
	/**
	 * Keeps a value of the user's own settings for the event (such as the last schedule tab seen)
	 * under its name, replacing the one before.
	 */
	public static void updateSettingsDictionary(String key, String value) {
		saveSettingValueForName(value, key, true);
	}

	/**
	 * For example, "1", "true" and "TRUE" count as enabled, and a missing setting counts as
	 * disabled.
	 */
	public static boolean settingEnabledForKey(String key) {
		String settingValue = settingValueForName(key);
		// A value counts as enabled if it equals "1" or "true" (any case),
		// or if Boolean.getBoolean accepts it.
		if(null != settingValue) {
			if(settingValue.equals("1") || settingValue.equalsIgnoreCase("TRUE") || Boolean.getBoolean(settingValue)){
				return true;
			}
		}
		
		return false;
	}

	public static EventSetting saveSettingValueForName(String value, String key) {
		return saveSettingValueForName(value, key, false);
	}

	/**
	 * Stores the decimal text of the number, e.g. 5 becomes "5".
	 */
	public static EventSetting saveSettingValueForName(int value, String key, boolean isUserSetting) {
		return saveSettingValueForName(String.valueOf(value), key, isUserSetting);
	}
    
    /**
     * Stores the array's JSON text as a non-user setting.
     */
    public static EventSetting saveSettingValueForName(JSONArray value, String key) {
		return saveSettingValueForName(!(value instanceof JSONArray)?value.toString():JSONArrayInstrumentation.toString(value), key, false);
	}

	/**
	 * Null names are ignored, and delete errors are logged rather than thrown.
	 */
	public static void deleteSettingForName(String settingName) {
		if (settingName == null) return;
		
		try {
			EventSetting setting = settingForName(settingName);
			if (setting != null) {
				setting.delete();
			}
		} catch (Exception e) {
			String errorMessage = String.format("Error deleting event setting = %s. Error message = %s", settingName, e.getLocalizedMessage());
			CCLogger.error(TAG, "deleteSettingForName", errorMessage, e);
		}
	}
	
	public String getAttributeName() {
		return getAsString("attribute_name");
	}
	
	public void setAttributeName(String attributeName) {
		put("attribute_name", attributeName);
	}
	
	public String getAttributeValue() {
		return getAsString("attribute_value");
	}
	
	public void setAttributeValue(String attributeValue) {
		put("attribute_value", attributeValue);
	}

    @Override
    public boolean getIsUserSetting() {
        Boolean isUserSettable = getAsBoolean("is_user_setting");
        return isUserSettable;
    }

	public void setIsUserSetting(Boolean isUserSetting) {
		put("is_user_setting", isUserSetting);
	}

	/**
	* Deletes user settable settings
	**/
	public static void cleanupOnLogout() {
		// Deletes every row in the EVENT database context whose is_user_setting column equals "1",
		// leaving the other settings in place.
		String whereClause = String.format("%s=?", "is_user_setting");
		StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT,
                "event_settings", whereClause, new String[]{"1"});
	}
	
	@Override
	public String toString() {
		return " setting name : " + getAttributeName() + ", value : " + getAttributeValue() + ", is user setting : " + getIsUserSetting() + ", oid : " + getOid();
	}

    /** Sets the last sync date to null in the database of every downloaded event. */
    public static void resetLastSyncDateForDownloadedEvents(Context context) {
        // Each downloaded event has its own database context, so the update runs once per event
        // oid; only the value of the lastDownSyncUTC row is set to null, and the row itself stays.
        List<String> eventOids = Event.getDownloadedEventOids(context);
		ContentValues cv = new ContentValues();
		// The cast selects the String overload of put so that a null value can be stored.
		cv.put("attribute_value", (String)null);

        for (String eventOid : eventOids) {
            StorageManager.getInstance().getDatabaseQueryHelper().update(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid),
                    "event_settings", cv, "attribute_name = ?", new String[]{"lastDownSyncUTC"});
        }
    }
}
