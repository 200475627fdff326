package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;

/**
 * Base for a value that is kept in memory once loaded and persisted as its string form under a
 * settings key in the app or event database.
 */
public abstract class ADataModelCache<T> {
    private T _cache;

    protected ADataModelCache() {
    }

    /**
     * Either return the cached object (if there is one, it was accessed previously in this launch)
     * or retrieve it from SettingsHelper and cache it for future calls.
     *
     * @return The cached object
     */
    public T getCache() {
        if (_cache == null) {
            _cache = restoreCache();
            if (_cache == null) {
                _cache = newCache();
            }
        }

        return _cache;
    }

    @SuppressWarnings("unchecked")
    protected T restoreCache() {
        return (T) SettingsHelper.settingJSONForName(getCacheKey(), getDBContext());
    }

    protected void save() {
        setCache(_cache);
    }

    /**
     * Stores the value (or a new cache if null) and persists it under the cache key
     * in the settings of the cache's database context.
     */
    protected void setCache(T value) {
        // A null value is swapped for a fresh newCache() so that the in-memory copy and the stored
        // setting stay non-null after a save.
        if (value == null) {
            value = newCache();
        }
        _cache = value;
        if (value != null) {
            // Only APP and EVENT contexts are persisted; any other context updates memory alone.
            switch (getDBContext()) {
                case APP:
                    SettingsHelper.saveAppSettingValueForName(value.toString(), getCacheKey());
                    break;
                case EVENT:
                    SettingsHelper.saveEventSettingValueForName(value.toString(), getCacheKey(), true);
                    break;
                default:
                    break;
            }
        }
    }

    abstract protected String getCacheKey();

    abstract protected DBContext.DBContextType getDBContext();

    abstract protected T newCache();
}
