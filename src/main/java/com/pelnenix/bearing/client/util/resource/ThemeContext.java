package com.pelnenix.bearing.client.util.resource;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * What ResourceProxy has resolved for one theme: images and colours by resource id, and the
 * theme's JSON ({"theme": {"images": ..., "colors": ...}}) when there is one. The app's own theme
 * has no JSON: its colours are app settings.
 */
public class ThemeContext
{
    /**
     * Both caches are keyed by resource id and returned live, not copied. What a caller puts in
     * stays until clear().
     */
    private final SparseArray<ILoadable> drawableCache = new SparseArray<>();
    private final SparseIntArray colorCache = new SparseIntArray();

    public SparseArray<ILoadable> getDrawableCache()
    {
        return drawableCache;
    }

    /** Resolved colours; a missing id reads as 0. */
    public SparseIntArray getColorCache()
    {
        return colorCache;
    }

    /** The theme's JSON, or null when the theme has none. */
    public JSONObject getProxyResourceCache()
    {
        // Null here. A theme with its own JSON overrides this, as EventThemeContext does.
        return null;
    }

    /** Forgets everything resolved, so the next lookups read the theme again. */
    public synchronized void clear()
    {
        drawableCache.clear();
        colorCache.clear();
    }
}
