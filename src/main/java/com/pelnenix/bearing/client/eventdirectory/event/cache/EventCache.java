/*
 * Keeps one shared map from event oid to a JSON download record. The map is loaded from the
 * "cachedDownloadInfo" app setting when the instance is created. After every add or remove, the
 * whole map is written back as a single JSON object. Mutating methods are synchronized on the
 * instance, and the map is also an insertion-ordered synchronized map, so save holds the map's own
 * lock while it serializes it.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the download info of events, keyed by event oid and persisted in the app settings.
 */
public class EventCache {

    /**
     * Created on the first getInstance call; the constructor loads the stored records at that
     * point.
     */
    private static EventCache _instance;

    private boolean isDirty = false;
    private final Map<String, JSONObject> cache = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

    public static EventCache getInstance() {
        if (_instance == null)
            _instance = new EventCache();
        return _instance;
    }

    private EventCache() {
        restoreCache();
    }

    /**
     * If the cache is dirty, restore the cache again.
     *
     * @return The cache dictionary
     */
    public Map<String, JSONObject> getCache() {
        if (isDirty) {
            restoreCache();
            isDirty = false;
        }

        return cache;
    }

    /**
     * Only adds or overwrites entries. Keys already in memory but absent from the stored object
     * stay in the map, and stored values that are not JSON objects are skipped.
     */
    protected synchronized void restoreCache() {
        JSONObject cacheData = (JSONObject) SettingsHelper.settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP);

        if (cacheData != null) {
            Iterator<String> storedEvents = cacheData.keys();
            while (storedEvents.hasNext()) {
                final String oid = storedEvents.next();
                JSONObject eventInfo = cacheData.optJSONObject(oid);
                if (eventInfo != null) {
                    cache.put(oid, eventInfo);
                }
            }
        }
    }

    protected synchronized void save() {
        synchronized (cache) {
            // Building the JSONObject inside the map's monitor keeps other threads that go through
            // the synchronized map from changing it mid-copy. The result replaces the stored
            // setting as a whole.
            JSONObject storedInfo = new JSONObject(cache);
            SettingsHelper.saveAppSettingValueForName(storedInfo.toString(), "cachedDownloadInfo");
        }
    }

    public synchronized JSONObject addEventToCache(JSONObject eventJson,
                                                   String eventFlag) {
        try {
            // The flag is written into the caller's own object, so the caller sees the new flag
            // too; a JSONException here is ignored and the record is stored without it.
            eventJson.put("flag", eventFlag);
        }
        catch (JSONException e) {
        }
        final String eventOid = eventJson.optString("oid");
        // Adding an oid that is already present replaces its earlier record, then the whole map is
        // saved again.
        getCache().put(eventOid, eventJson);
        save();
        return eventJson;
    }

    public synchronized void removeEventFromCache(String eventOid) {
        if (eventOid != null) {
            getCache().remove(eventOid);
            save();
        }
    }

    public synchronized JSONObject getCachedEvent(String eventOid) {
        // Returns null when the oid has no record.
        return getCache().get(eventOid);
    }
}
