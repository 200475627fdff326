/*
 * Stores a theme JSON string as a synced "themes" record and serves it parsed from a static
 * JSONObject cache. Readers call getThemeAsJson, which fills the cache through
 * refreshCachedThemeJson whenever it is null. That method asks getEventTheme for a Theme, which
 * uses the first stored record, then falls back to theme.json in the event asset directory (saving
 * it), and otherwise returns an empty Theme. Missing or unparseable JSON leaves the cache null, so
 * the next read tries again.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {
	private static final String TAG = Theme.class.getSimpleName();
	/**
	 * Shared by every caller; null means not yet loaded or the last load failed.
	 */
	private static JSONObject _cachedThemeJson = null;
	
	private static JSONObject getCachedThemeJson() {
		if (_cachedThemeJson == null) {
			refreshCachedThemeJson();
		}
		
		return _cachedThemeJson;
	}
	
	
	public static JSONObject getThemeAsJson() {
		return getCachedThemeJson();
	}
	
	public String getThemeJson() {
		return getAsString(THEME_JSON);
	}
	
	public void setColThemeJson(String themeJson) {
		put(THEME_JSON, themeJson);
	}
	
	public static final String THEME_JSON = "theme_json";

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
		map.put(THEME_JSON, String.class);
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
	
	/**
	 * Cause public access to the default constructor to become restricted
	 */
	protected Theme() {}
	
	public static Theme getEventTheme() {
		Theme x = SyncObject.findFirstByCriteria(Theme.class, null);	
		
		// The stored record takes precedence, so the file is read only when no theme row is found.
		if (x == null) {
			x = fetchFromFilesystem();
		}
		
		// Never returns null; an empty Theme yields null from getThemeJson, which
		// refreshCachedThemeJson treats as no theme.
		return (x == null) ? new Theme() : x;
	}
	
	private static Theme fetchFromFilesystem() {
		String eventAssetPath = FileManager.getEventAssetAbsolutePath();
		File themeFile = new File(eventAssetPath, "theme.json");

		if (!themeFile.exists()) {
			CCLogger.warn(TAG, "fetchFromFilesystem: ", "no theme data available on filesystem.");
			return null;
		}
		else {
			Theme t = new Theme();
			try {
				FileInputStream fis = new FileInputStream(themeFile);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				String themeJsonString = CharStreams.toString(isr);
				t.setColThemeJson(themeJsonString);
				// Saving the file contents lets later getEventTheme calls find the record instead
				// of rereading the file.
				t.save();
				fis.close();
				return t;
			} catch (IOException e) {
				if (e != null)
					CCLogger.error(TAG, "fetchFromFilesystem: ", "failed to load theme data", e);
			}
		}
		return null;
	}
	
	public static void refreshCachedThemeJson() {
		Theme t = Theme.getEventTheme();
		String jsonString = t.getThemeJson();
		// Both a missing string and a parse failure clear the cache, so an older theme is not
		// kept.
		if (jsonString == null) {
			CCLogger.warn(TAG, "refreshCachedThemeJson: no event theme");
			_cachedThemeJson = null;
		}
		else {
			try {
				_cachedThemeJson = JSONObjectInstrumentation.init(jsonString);
			} 
			catch (JSONException e) {
				CCLogger.error(TAG, "refreshCachedThemeJson", "failed to get JSONObject", e);
				_cachedThemeJson = null;
			}
		}
	}
	

}
