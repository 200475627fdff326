/*
 * Keeps a map, a filter mode, an optional text or oid search and a list of primary location oids.
 * Each load, reload or search becomes a background query whose rows are grouped by point and
 * handed to a weakly held delegate. startLoad cancels the previous task first, so a superseded
 * load's results are dropped. loadLocations builds its SQL from whichever of search oids, search
 * text or filter is set. The state goes through a Parcel in one fixed order, but the delegate and
 * the running task do not, so setDelegate must be called again after restoring.
 */
package com.pelnenix.bearing.client.maps.model;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Loads the marker locations of one map from the event database, for the current filter or
 * search, and hands them to its delegate on the main thread. Rows at the same point of the map
 * become one location, whose merged rows list everything there.
 */
public class MapMarkerDataSource implements Parcelable, CCMapConstants {

    /**
     * Receives each load's results on the main thread; deliver decides which of these methods are
     * called and in what order.
     */
    public interface MapMarkerDataSourceDelegate {
        void onReceiveResults(LocationWrapperFactory.BaseLocation... locations);

        /**
         * Called after every onReceiveResults, with true when the array was empty; an empty search
         * gets onNoResults instead of both.
         */
        void onNoMoreResults(boolean isEmpty);

        /** A search found nothing. */
        void onNoResults();

        /**
         * Called before onReceiveResults when a search picks a location to open.
         */
        void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation location);
    }

    /** One row per location of the map and per thing at it (a location with nothing at it gives one row). */
    private static final String LOCATIONS_QUERY =
            "SELECT l.oid AS location_oid, l.name AS location_name, l.coordinates AS coordinates,"
            + " l.latitude AS latitude, l.longitude AS longitude,"
            + " v.entity_table_name AS entity_table_name, v.entity_record_oid AS entity_record_oid,"
            + " v.entity_name AS entity_name, v.start_datetime AS start_datetime, v.end_datetime AS end_datetime"
            + " FROM locations l LEFT OUTER JOIN v_map_locations v ON v.location_oid = l.oid"
            + " WHERE l.map_oid = ?";

    private Map map;
    /**
     * Starts at ALL, so a new source shows every location of the map until a filter is applied.
     */
    private MapFilterMode filterMode = MapFilterMode.ALL;
    /** Text of the running search, or null. */
    private String searchText;
    /** Location oids of the running search, or null. */
    private String[] searchOids;
    /**
     * Filled only by setPrimaryLocations and read only by isPrimaryLocation; it has no effect on
     * which locations load.
     */
    private final List<String> primaryLocationOids = new ArrayList<String>();
    /**
     * Held weakly so this source does not keep its delegate alive; once the delegate is collected,
     * deliver drops the results.
     */
    private WeakReference<MapMarkerDataSourceDelegate> delegate;
    /**
     * The load in flight, or null; replaced on each startLoad and cleared by its own
     * onPostExecute.
     */
    private AsyncTask<Void, Void, List<LocationWrapperFactory.BaseLocation>> loadTask;

    public MapMarkerDataSource(Map map) {
        this.map = map;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; the delegate and load task
     * start empty.
     */
    protected MapMarkerDataSource(Parcel in) {
        map = in.readParcelable(Map.class.getClassLoader());
        filterMode = MapFilterMode.valueOf(in.readString());
        searchText = in.readString();
        searchOids = in.createStringArray();
        in.readStringList(primaryLocationOids);
    }

    public void setDelegate(MapMarkerDataSourceDelegate delegate) {
        this.delegate = new WeakReference<MapMarkerDataSourceDelegate>(delegate);
    }

    MapMarkerDataSourceDelegate getDelegate() {
        return delegate != null ? delegate.get() : null;
    }

    /** Shows the locations of the filter from the next load on; ends any search. */
    public MapMarkerDataSource applyFilter(MapFilterMode mode) {
        // Only changes state: nothing loads until load or reload is called. Returning this allows
        // chaining, e.g. applyFilter(BOOKMARKS).reload().
        filterMode = mode;
        searchText = null;
        searchOids = null;
        return this;
    }

    public void load() {
        startLoad();
    }

    /** Loads again with the current filter or search. */
    public void reload() {
        startLoad();
    }

    /** Shows the locations whose name, things at them, dates or oid contain the text. */
    public void search(String query) {
        searchText = query;
        // Clearing the oids makes the text the only search, so loadLocations adds neither the
        // filter nor an IN clause.
        searchOids = null;
        startLoad();
    }

    /** Shows the locations with the given oids; the first one found gets the callout. */
    public void search(Object[] locationOids) {
        searchText = null;
        searchOids = new String[locationOids.length];
        for (int i = 0; i < locationOids.length; i++) {
            // Each element becomes text through String.valueOf, so a null element becomes "null".
            searchOids[i] = String.valueOf(locationOids[i]);
        }
        startLoad();
    }

    public void setPrimaryLocations(List<String> locationOids) {
        // Copies the list, so later changes to the caller's list are not seen; null leaves no
        // primary locations.
        primaryLocationOids.clear();
        if (locationOids != null) {
            primaryLocationOids.addAll(locationOids);
        }
    }

    /** True when the location, or one merged into it, is one of the primary locations. */
    public boolean isPrimaryLocation(LocationWrapperFactory.BaseLocation location) {
        if (location == null) {
            return false;
        }
        // A grouped location counts as primary if any oid merged into it is listed, e.g. primaries
        // [b] and a point holding a and b gives true.
        for (String oid : location.getMergedLocationOids()) {
            if (primaryLocationOids.contains(oid)) {
                return true;
            }
        }
        return primaryLocationOids.contains(location.getLocationOid());
    }

    private void startLoad() {
        // cancel(false) does not interrupt a running query, but a cancelled AsyncTask never gets
        // onPostExecute, so its results are never delivered.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // Captured now so deliver judges the results by the request that started this task, even
        // if a later call changes the fields.
        final boolean isSearch = searchText != null || searchOids != null;
        final String[] oids = searchOids;
        loadTask = new AsyncTask<Void, Void, List<LocationWrapperFactory.BaseLocation>>() {
            @Override
            protected List<LocationWrapperFactory.BaseLocation> doInBackground(Void... params) {
                return loadLocations();
            }

            @Override
            protected void onPostExecute(List<LocationWrapperFactory.BaseLocation> locations) {
                // Clears the field only when no newer task has replaced it, so a late finish does
                // not lose track of the running load.
                if (loadTask == this) {
                    loadTask = null;
                }
                deliver(locations, isSearch, oids);
            }
        };
        // The pool executor runs this load alongside other AsyncTasks instead of queueing it
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void deliver(List<LocationWrapperFactory.BaseLocation> locations, boolean isSearch, String[] oids) {
        MapMarkerDataSourceDelegate target = getDelegate();
        // With no delegate, or one already collected, the results are dropped.
        if (target == null) {
            return;
        }
        // An empty search only reports onNoResults; onReceiveResults and onNoMoreResults are not
        // called.
        if (locations.isEmpty() && isSearch) {
            target.onNoResults();
            return;
        }
        if (isSearch && !locations.isEmpty()) {
            // A search by oids opens the first asked-for location; a text search opens its only hit.
            LocationWrapperFactory.BaseLocation callout = null;
            if (oids != null) {
                // Asked-for order wins over list order: oids [b, a], with L1 holding a and L2
                // holding b, picks L2, because b is checked first and the null check keeps the
                // first match.
                for (String oid : oids) {
                    for (LocationWrapperFactory.BaseLocation location : locations) {
                        if (callout == null && location.getMergedLocationOids().contains(oid)) {
                            callout = location;
                        }
                    }
                }
            } else if (locations.size() == 1) {
                callout = locations.get(0);
            }
            if (callout != null) {
                target.setCurrentCalloutLocation(callout);
            }
        }
        // An empty non-search load still sends an empty array, followed by onNoMoreResults(true).
        target.onReceiveResults(locations.toArray(new LocationWrapperFactory.BaseLocation[locations.size()]));
        target.onNoMoreResults(locations.isEmpty());
    }

    /**
     * Runs the query for the current filter or search and groups the rows by their point on the
     * map; rows without a point for the map's type are left out.
     */
    List<LocationWrapperFactory.BaseLocation> loadLocations() {
        List<LocationWrapperFactory.BaseLocation> result = new ArrayList<LocationWrapperFactory.BaseLocation>();
        // Without a map oid there is nothing to query, so an empty list is returned.
        if (map == null || map.getOid() == null) {
            return result;
        }
        StringBuilder sql = new StringBuilder(LOCATIONS_QUERY);
        List<String> args = new ArrayList<String>();
        args.add(map.getOid());
        if (searchOids != null) {
            // An oid search adds one ? per oid and ignores the filter, e.g. two oids give IN
            // (?,?), with their values bound after the map oid.
            sql.append(" AND l.oid IN (")
                    .append(StringUtility.questionMarksSeperatedByDelimiter(searchOids.length, ","))
                    .append(")");
            args.addAll(Arrays.asList(searchOids));
        } else if (searchText == null) {
            switch (filterMode) {
                case NONE:
                    // NONE keeps only the locations flagged is_persisted.
                    sql.append(" AND l.is_persisted = 1");
                    break;
                case BOOKMARKS:
                    // Keeps rows where either the thing at the location or the location itself is
                    // bookmarked; REMINDERS below does the same with reminders.
                    sql.append(" AND (v.entity_record_oid IN (SELECT entity_record_oid FROM bookmarks)"
                            + " OR l.oid IN (SELECT entity_record_oid FROM bookmarks))");
                    break;
                case REMINDERS:
                    sql.append(" AND (v.entity_record_oid IN (SELECT entity_record_oid FROM reminders)"
                            + " OR l.oid IN (SELECT entity_record_oid FROM reminders))");
                    break;
                // ALL adds no condition, so every row of the map is returned.
                default:
                    break;
            }
        }
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(sql.toString(), args.toArray(new String[args.size()]), DBContext.DBContextType.EVENT);
        if (rows == null) {
            return result;
        }

        Map.MapType mapType = map.getType();
        boolean isGeo = Map.MapType.GEO.equals(mapType);
        // LinkedHashMap keeps points in first-seen order, so the results follow the query's row
        // order.
        LinkedHashMap<String, LocationWrapperFactory.BaseLocation> byPoint = new LinkedHashMap<String, LocationWrapperFactory.BaseLocation>();
        for (ContentValues row : rows) {
            VMapLocation mapLocation = new VMapLocation(row);
            // The text is tested per row, so a location is kept when any of its rows matches, and
            // only the matching rows are merged into it.
            if (searchText != null && !mapLocation.containsString(searchText)) {
                continue;
            }
            String point;
            // Geo maps group rows by the text "latitude,longitude", e.g. 40.1 and -75.2 give
            // "40.1,-75.2"; other maps group by the coordinates string and skip rows with no
            // bounds.
            if (isGeo) {
                if (mapLocation.getLatitude() == null || mapLocation.getLongitude() == null) {
                    continue;
                }
                point = mapLocation.getLatitude() + "," + mapLocation.getLongitude();
            } else {
                if (TextUtils.isEmpty(mapLocation.getCoordinates()) || mapLocation.getBounds() == null) {
                    continue;
                }
                point = mapLocation.getCoordinates();
            }
            LocationWrapperFactory.BaseLocation location = byPoint.get(point);
            if (location == null) {
                // The first row at a point builds the location; later rows at the same point are
                // added to it as merged locations.
                byPoint.put(point, LocationWrapperFactory.initWithLocation(mapLocation, mapType));
            } else {
                location.addMergedLocation(mapLocation);
            }
        }
        result.addAll(byPoint.values());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor.
        dest.writeParcelable(map, flags);
        dest.writeString(filterMode.name());
        dest.writeString(searchText);
        dest.writeStringArray(searchOids);
        dest.writeStringList(primaryLocationOids);
    }

    public static final Parcelable.Creator<MapMarkerDataSource> CREATOR = new Parcelable.Creator<MapMarkerDataSource>() {
        public MapMarkerDataSource createFromParcel(Parcel in) {
            return new MapMarkerDataSource(in);
        }

        public MapMarkerDataSource[] newArray(int size) {
            return new MapMarkerDataSource[size];
        }
    };
}
