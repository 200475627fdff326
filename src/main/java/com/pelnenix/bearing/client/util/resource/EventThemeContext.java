package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.model.Theme;

import org.json.JSONObject;

/**
 * The selected event's theme: its JSON is the event's theme.json (Theme), read on first use and
 * again after clear().
 */
public class EventThemeContext extends ThemeContext
{
    private JSONObject themeJson;

    @Override
    public synchronized JSONObject getProxyResourceCache()
    {
        // If getThemeAsJson returns null, every later call tries again. The lock keeps concurrent
        // first reads from loading the theme twice.
        if (themeJson == null)
        {
            themeJson = Theme.getThemeAsJson();
        }
        return themeJson;
    }

    @Override
    public synchronized void clear()
    {
        // Both steps run under the same lock as the lazy read, so no read sees old JSON with
        // emptied caches.
        super.clear();
        themeJson = null;
    }
}
