/*
 * Finds the icon for a navigation item's JSON. When launch items are enabled it first tries a
 * launch item matched by image key, then one matched by icon name. If that yields nothing, it
 * falls back to a drawable resource id stored under the static resource key.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.list.binder.ThemeBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ThemeBinder that handles legacy icon and theme key (drawable resource), see superclass.
 */
public class NavigationItemThemeBinder extends ThemeBinder {
    private static final String TAG = NavigationItemThemeBinder.class.getSimpleName();
    private String staticResourceKey;
    /**
     * False until setUsingLaunchItems is called, so by default only the resource-id path is used.
     */
    private boolean usingLaunchItems;

    public NavigationItemThemeBinder(final int theme, final String icon_theme_ref, final String icon_ref,
            final String staticResourceKey, final ResourceProxy proxy) {
        super(theme, icon_theme_ref, icon_ref, DBContext.DBContextType.EVENT, proxy);
        this.staticResourceKey = staticResourceKey;
    }

    public String getStaticResourceKey() {
        return staticResourceKey;
    }

    @Override
    public ILoadable getLoadable(Object value) {
        ILoadable loadable = null;
        // Any value that is not a JSONObject produces a null loadable.
        if (value instanceof JSONObject) {
            JSONObject data = (JSONObject)value;
            loadable = getLaunchItem(data);
            if (loadable == null) {
                // use the legacy method
                try {
                    // The value under the static key must be an Integer resource id. A missing key
                    // throws JSONException, which is swallowed, leaving the result null.
                    loadable = new ResLoadable((Integer)data.get(getStaticResourceKey()));
                } catch (JSONException e1) {
                }
            }
        }
        return loadable;
    }

    private ILoadable getLaunchItem(final JSONObject data) {
        ILoadable loadable = null;
        if (usingLaunchItems()) {
            try {
                // A missing themed key throws here and is caught, so no launch-item loadable is
                // produced.
                String iconName = data.getString(getThemedKey());
                String imageName = data.optString(getImageKey());
                // An image name, when present, is tried before the database lookup by icon name.
                if (!TextUtils.isEmpty(imageName)) {                   
                    loadable = LaunchItem.getLoadable(iconName, imageName, getProxy());
                }
                if (loadable == null) { // lookup launchItem by iconName
                    // escape quotes so the icon name stays a single SQL string literal
                    LaunchItem launchItem = LaunchItem.findFirstByCriteria(LaunchItem.class,
                            "icon_name = '" + iconName.replace("'", "''") + "'");
                    // When no row matches, the result stays null and getLoadable falls back to the
                    // resource id.
                    if (launchItem != null) {
                        loadable = launchItem.getLoadable(getProxy());
                    }
                }
            } catch (JSONException e) {
            }
        }
        return loadable;        
    }
    
    private boolean usingLaunchItems() {
        return usingLaunchItems;
    }

    @Override
    public boolean hasLoadableKeys() {
        // A static resource key alone is enough to report loadable keys.
        return staticResourceKey != null || super.hasLoadableKeys();
    }

    public void setUsingLaunchItems(boolean usingLaunchItems) {
        this.usingLaunchItems = usingLaunchItems;
    }
}
