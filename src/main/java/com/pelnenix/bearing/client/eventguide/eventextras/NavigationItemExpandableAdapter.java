/*
 * Turns an ordered list of navigation section models into the groups of an expandable list, with
 * each model's JSON items as that group's children. The constructor keeps the non-null models in a
 * fixed order (switch-event, home, my items, event guide) and registers as an observer on each, so
 * a finished load redraws the list through update. Header layouts are mapped to small view-type
 * numbers so the list can recycle group views per layout. Child rows go through the shared JSON
 * view binder, and expand, collapse and stop are passed on to the model that owns the group.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Implementation of {@link BaseExpandableListAdapter} that works with {@link NavigationItemsModel} and
 * {@link NavigationItemViewBinder} to bind menu items to views.
 */
public class NavigationItemExpandableAdapter extends BaseExpandableListAdapter implements Observer {
    /**
     * Group positions are indexes into this list, so the order models are added in the constructor
     * is the order of sections on screen.
     */
    private List<NavigationItemsModel> models;
    /**
     * Kept apart from the list so getLaunchItem can reach it directly; when null, getLaunchItem
     * returns null.
     */
    private final EventGuideItemsModel eventGuideItemsModel;
    /**
     * Map of view types for group headers to their corresponding layout resources.
     */
    private Map<Integer,Integer> headerLayoutRes;
    private JSONViewBinder viewBinder;

    private ColorSetter colorSetter; 

    public NavigationItemExpandableAdapter(
            NavigationItemViewBinder viewBinder,
            SwitchEventItemsModel switchEventItemsModel,
            HomeItemsModel homeItemsModel,
            MyItemsModel myItemsModel,
            EventGuideItemsModel eventGuideItemsModel) {
        super();
        this.viewBinder = viewBinder;
        models = new ArrayList<NavigationItemsModel>();
        if (switchEventItemsModel != null) {
            models.add(switchEventItemsModel);
        }
        if (homeItemsModel != null) {
            models.add(homeItemsModel);
        }
        if (myItemsModel != null) {
            models.add(myItemsModel);
        }
        this.eventGuideItemsModel = eventGuideItemsModel;
        if (eventGuideItemsModel != null) {
            models.add(eventGuideItemsModel);
        }
        // Each model's finishLoading notifies observers, which reaches update and refreshes the
        // whole list.
        for (int i = 0; i < models.size(); i++) {
            models.get(i).addObserver(this);
        }

        // Gives each distinct header layout a view-type number in first-seen order; for example
        // layouts A, B, A become A→0 and B→1, so getGroupTypeCount is 2. It must run after the
        // models are added because getGroupCount reads the list.
        int i = 0;
        headerLayoutRes = new HashMap<Integer, Integer>();
        for (int j = 0; j < getGroupCount(); j++) {
            int headerRes = ((NavigationItemsModel)getGroup(j)).getHeaderViewLayoutRes();
            if (!headerLayoutRes.containsKey(headerRes)) {
                headerLayoutRes.put(headerRes, i);
                i++;
            }
        }
        // Default setter so bindHeaderView always gets a non-null one; setColorSetter replaces it.
        colorSetter = new ColorSetter(); //build default and override with client when available.
    }

    public void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }

    @Override
    public int getGroupCount() {
        return models.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return models.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return models.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return models.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the number of children in all earlier groups, plus childPosition, plus
        // groupPosition + 1. With group sizes 3 and 2, group 1 child 0 gives 3 + 0 + 2 = 5, and
        // group 0 child 0 gives 1.
        int numGroupsBeforeGroupPosition = 0;
        for (int i = 1; i <= groupPosition; i++) {
            numGroupsBeforeGroupPosition += this.getChildrenCount(i-1);
        }
        return numGroupsBeforeGroupPosition + childPosition + (groupPosition + 1);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions and current child counts, so they change whenever a model
        // reloads.
        return false;
    }

    @Override
    public View getGroupView(
            final int groupPosition, final boolean isExpanded, View header, ViewGroup parent) {
        View result;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        NavigationItemsModel model = (NavigationItemsModel)getGroup(groupPosition);
        result = model.bindHeaderView(inflater, header, parent, colorSetter, isExpanded);
        
        // The touch handling is attached only when login is disabled and the group is the
        // switch-event section.
        if(!new OpenedEvent().isLoginEnabled() && model instanceof SwitchEventItemsModel) {
            final Context context = result.getContext();
            // for the switch-to-all-events group, attach an invisible longclick switch to a hidden section
            result.setOnTouchListener(new View.OnTouchListener() {
                // -1 means no press is being tracked.
                long pressStarted = -1;
                int LONG_PRESS_TIMEOUT = 5000; //5 seconds
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on down is what makes the view receive the matching
                            // up event.
                            pressStarted = System.currentTimeMillis();
                            return true;
                        case MotionEvent.ACTION_UP:
                           if ( pressStarted != -1 && System.currentTimeMillis() - pressStarted > LONG_PRESS_TIMEOUT ) {
                               pressStarted = -1;
                               IntentBuilder intentBuilder = new IntentBuilder();
                               context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://debug"));
                               return true;
                           } else {
                               if (context instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                                   ((MenuItemSelectionHandler.MenuItemSelectionActions)context).backToAllEvents();
                               }
                           }
                       break;
                    }
                    // Short taps and other actions return false after being handled.
                    return false;
                }
            });
        }        
        return result;
    }

    @Override
    public int getGroupType(int groupPosition) {
        int result;
        // Returns the number assigned to this model's header layout in the constructor.
        result = headerLayoutRes.get(((NavigationItemsModel)getGroup(groupPosition)).getHeaderViewLayoutRes());
        return result;
    }

    @Override
    public int getGroupTypeCount() {
        return headerLayoutRes.size();
    }

    @Override
    public View getChildView(
            int groupPosition,
            final int childPosition,
            boolean isLastChild,
            View item,
            ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        JSONObject data;
        NavigationItemsModel model = (NavigationItemsModel)getGroup(groupPosition);
        // May be null if the position is out of range or the model has no data yet; the binder
        // receives that value as is.
        data = model.getItem(childPosition);
        return viewBinder.bindView(inflater, data, item, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        ((NavigationItemsModel)getGroup(groupPosition)).onCollapsed();
    }
    
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        ((NavigationItemsModel)getGroup(groupPosition)).onExpanded();
    }

    boolean isGroupExpanded(int groupPosition) {
        // The answer comes from the model, not from the list view.
        return ((NavigationItemsModel)getGroup(groupPosition)).getExpandedState();
    }

    void onStop() {
        for (int i = 0; i < models.size(); i++) {
            models.get(i).onStop();
        }
    }

    void reloadModel() {
        for (int i = 0; i < models.size(); i++) {
            // Each model loads on a background task; every completion arrives later through
            // update.
            models.get(i).asyncLoadWithMore();
        }
    }

    /**
     * Looks the launch item up only in the event guide section.
     */
    LaunchItem getLaunchItem(String iconUrlName) {
        LaunchItem result = null;
        if (eventGuideItemsModel != null) {
            result = eventGuideItemsModel.getLaunchItem(iconUrlName);
        }
        return result;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any change in any observed model redraws every group.
        notifyDataSetChanged();
    }
}
