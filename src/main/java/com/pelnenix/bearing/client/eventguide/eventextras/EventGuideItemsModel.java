/*
 * Builds the "event guide" navigation section from the launch items the app marks as viewable.
 * Each load reads all of them, keys each by oid in launchItemMap, and turns each into a JSON list
 * item through the nested Builder. getLaunchItem then resolves an oid from the list back to its
 * LaunchItem. The section's expanded state is stored per event under "isEventGuideExpanded", and
 * with no event the section counts as expanded.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class EventGuideItemsModel extends BadgeableNavigationItemsModel
{
    /**
     * Cleared and refilled by every loadWithMore. Because the map is concurrent, a getLaunchItem
     * call made between the clear and the refill returns null instead of failing.
     */
    private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<>();
    private final String eventGuideSection;

    /* package */ EventGuideItemsModel(Resources resources, Event event,
                                       UriChangeObserver uriChangeObserver,
                                       LocalBroadcastManager localBroadcastManager)
    {
        super(resources, event, uriChangeObserver, localBroadcastManager);
        eventGuideSection = getResources().getString(R.string.side_nav_event_guide);
    }

    @Override
    public void onCollapsed()
    {
        super.onCollapsed();
        if (null != getEvent())
        {
            PreferencesHelper
                .setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", false);
        }
    }

    @Override
    public void onExpanded()
    {
        super.onExpanded();
        if (null != getEvent())
        {
            PreferencesHelper
                .setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", true);
        }
    }


    @Override
    public boolean getExpandedState()
    {
        // A null event short-circuits to true, so the preference is only read when an event
        // exists.
        return null == getEvent() || PreferencesHelper
            .getBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded");
    }

    @Override
    public String getSectionTitle()
    {
        return eventGuideSection;
    }

    /* package */ LaunchItem getLaunchItem(String oid)
    {
        return launchItemMap.get(oid);
    }

    private static class Builder extends NavigationItemsModel.Builder
    {
        /* package */ void buildListItem(LaunchItem launchItem)
        {
            // The extra keys below are written onto the object that createListItem returns.
            // "dynamic_url" is only added when the item has a dynamic URL, so readers must treat
            // its absence as false.
            JSONObject item = createListItem(launchItem.getDisplayName(),
                                              launchItem.getUrl(),
                                              true);
            try
            {
                item.put("oid", launchItem.getOid());
                item.put("image_name", launchItem.getIconName());
                item.put("fallback_image", launchItem.getThemedIconName());
                item.put("launch_item", true);
                if (!TextUtils.isEmpty(launchItem.getDynamicUrl()))
                {
                    item.put("dynamic_url", true);
                }
            }
            catch (JSONException e)
            {
                // A JSON failure is only logged, so the item keeps whatever keys were put before
                // the failing call.
                CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }
        }


    }

    @Override
    protected Builder loadWithMore()
    {
        Builder builder = new Builder();

        List<LaunchItem> launchItems = LaunchItem.getAllViewableItems();

        // Clearing first drops items that are no longer viewable. A null list leaves both the map
        // and the builder empty. If two items share an oid, the map keeps the later one, but both
        // are still built as list items.
        launchItemMap.clear();
        if (launchItems != null)
        {
            for (LaunchItem launchItem : launchItems)
            {
                launchItemMap.put(launchItem.getOid(), launchItem);
                builder.buildListItem(launchItem);
            }
        }

        return builder;

    }
}
