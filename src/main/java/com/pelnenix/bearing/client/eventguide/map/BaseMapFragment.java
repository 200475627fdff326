package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the map screens: the map named by the "oid" argument, its settings, the locations the
 * screen was opened for ("locationOids", an array or a comma-separated string), the marker manager
 * with its footer filter buttons, and the search and popup state kept across recreation.
 */
public abstract class BaseMapFragment extends Fragment implements MapMarkerManager.MapMarkerManagerDelegate {

    /** Null on a first creation; restored (and told the new orientation) on a recreation. */
    protected RotationState rotationState;
    /** Oid of the location whose popup was open when the screen was left. */
    protected String popupLocationOid;
    /** The text last searched for, or null. */
    protected String submittedSearchString;

    private Map theMap;
    private MapMarkerManager mapMarkerManager;
    private java.util.Map<String, Object> mapSettings;

    /** The layout inflated as this fragment's view. */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Present only on recreation. It is told the current configuration, so it can compare
            // orientations.
            rotationState = savedInstanceState.getParcelable("rotationState");
            if (rotationState != null) {
                rotationState.onCreateFromParcel(getResources().getConfiguration());
            }
            popupLocationOid = savedInstanceState.getString("popup_location");
            submittedSearchString = savedInstanceState.getString("search");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a map, the marker manager is neither created nor given the views here.
        if (getTheMap() != null) {
            getMapMarkerManager().initViews(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saves a fresh state from the current configuration, so the next onCreate can tell
        // whether the orientation changed.
        outState.putParcelable("rotationState", new RotationState(getResources().getConfiguration()));
        // An empty search is not saved and comes back as null.
        if (!TextUtils.isEmpty(submittedSearchString)) {
            outState.putString("search", submittedSearchString);
        }
    }

    public void onBackPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public String getMapOid() {
        // Null when there are no arguments or no "oid" argument.
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /** The map of the "oid" argument, or null when there is none. */
    public Map getTheMap() {
        // Looked up once and then cached. A null result is not cached, so each call looks the map
        // up again until it is found.
        if (theMap == null && getMapOid() != null) {
            theMap = SyncObject.findFirstByOid(Map.class, getMapOid());
        }
        return theMap;
    }

    /** The map's settings by name, e.g. "map.minZoom"; empty without a map. */
    public java.util.Map<String, Object> getMapSettings() {
        // Built once. A setting name that repeats keeps the value that comes last in the query's
        // order.
        if (mapSettings == null) {
            mapSettings = new HashMap<String, Object>();
            if (getMapOid() != null) {
                List<MapSetting> settings = SyncObject.findByCriteria(MapSetting.class, "map_oid = ?", new String[]{getMapOid()});
                // If no settings are found, the map stays empty.
                if (settings != null) {
                    for (MapSetting setting : settings) {
                        mapSettings.put(setting.getName(), setting.getValue());
                    }
                }
            }
        }
        return mapSettings;
    }

    /** The locations the map was opened for; empty when none were given. */
    public List<String> getPrimaryLocationOids() {
        ArrayList<String> oids = new ArrayList<String>();
        Bundle args = getArguments();
        if (args != null && args.containsKey("locationOids")) {
            // locationOids may be a String[] or one comma-separated String; getStringArray returns
            // null for the string form. E.g. "a, b,,c" gives [a, b, c]: empty pieces are dropped
            // and each oid is trimmed.
            String[] array = args.getStringArray("locationOids");
            if (array == null) {
                String joined = args.getString("locationOids");
                array = TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
            }
            for (String oid : array) {
                if (!TextUtils.isEmpty(oid)) {
                    oids.add(oid.trim());
                }
            }
        }
        return oids;
    }

    /** True when a search is running or asked for, or the map was opened for given locations. */
    public boolean isSearchingOrHasSpecifiedLocation() {
        // Counts a saved search, a "search" argument and given locations, so it holds even before
        // doSearch has run.
        return !TextUtils.isEmpty(submittedSearchString)
                || (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("search")))
                || !getPrimaryLocationOids().isEmpty();
    }

    public MapMarkerManager getMapMarkerManager() {
        if (mapMarkerManager == null) {
            // Created once with whatever getTheMap returns at that moment, null included.
            mapMarkerManager = new MapMarkerManager(getTheMap(), this);
        }
        return mapMarkerManager;
    }

    /**
     * Searches for the "search" text of the arguments, else for their "locationOids"; returns
     * false when they ask for neither.
     */
    public boolean doSearch(Bundle args) {
        if (args == null) {
            return false;
        }
        String search = args.getString("search");
        if (!TextUtils.isEmpty(search)) {
            // Kept before searching, so onSaveInstanceState can save it across recreation.
            submittedSearchString = search;
            getMapMarkerManager().searchForMarkers(search);
            return true;
        }
        // Here locationOids is read only as a string ArrayList, while getPrimaryLocationOids reads
        // it as an array or a string.
        ArrayList<String> oids = args.getStringArrayList("locationOids");
        if (oids != null && !oids.isEmpty()) {
            getMapMarkerManager().searchForMarkers(oids.toArray());
            return true;
        }
        return false;
    }

    /** A filter button was chosen: the search ends. */
    @Override
    public void clearSearch(View view) {
        submittedSearchString = null;
    }
}
