/*
 * Builds map-marker models from VMapLocation rows. initWithLocation picks a GeoLocation, placed at
 * a latitude/longitude, for GEO maps, and an ImageLocation otherwise. An ImageLocation is placed
 * at the centre of a bounds rectangle, which mapPointToLatLng converts to a LatLng. BaseLocation
 * holds the location oid, the merged VMapLocations with a lazily rebuilt oid set, and a lazily
 * loaded list of related records. That list is fetched through Location and filtered by
 * GroupRestriction, and the entity getters read its first entry. The static tile helpers supply
 * the latitude shift used in mapPointToLatLng.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ItemTally;
import com.pelnenix.util.date.DateUtility;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LocationWrapperFactory implements CCMapConstants {
  private static final String TAG = LocationWrapperFactory.class.getSimpleName();

  /**
   * Returns null if either argument is null. Otherwise the wrapper starts with the given row as
   * its only merged entry, so countChildren is 1 and hasMergedLocations stays false until more
   * rows are added.
   */
  public static BaseLocation initWithLocation(VMapLocation location, Map.MapType mapType) {
    if (location == null || mapType == null) {
      return null;
    }
    BaseLocation tempLocation;
    if (Map.MapType.GEO.equals(mapType)) {
      tempLocation = new GeoLocation(location.getLocationName(), location.getLocationOid(), location.getLatitude(), location.getLongitude(), location.getName());
    } else {
      tempLocation = new ImageLocation(location.getLocationName(), location.getLocationOid(), location.getName(), location.getBounds());
    }
    tempLocation.addMergedLocation(location);
    return tempLocation;
  }

  /**
   * With tilesCount = 2^zoom, longitude splits 360 degrees evenly, e.g. x=0 at zoom 1 gives
   * lon1=-180 and lon2=0. Latitude feeds 180 - (y/tilesCount)*360 through toLatitude, e.g. y=0
   * gives toLatitude(180), about 85.05. Because y grows southward, lat1 is the north edge and lat2
   * the south edge.
   */
  private static LatLngBounds boundsOfTile(int x, int y, int zoom) {
    double tilesCount = 1 << zoom;
    double lon1 = (x / tilesCount) * 360.0 - 180.0;
    double lon2 = ((x + 1) / tilesCount) * 360.0 - 180.0;
    double lat1 = toLatitude(180 - (y / tilesCount) * 360.0);
    double lat2 = toLatitude(180 - ((y + 1) / tilesCount) * 360.0);
    // LatLngBounds takes the southwest corner first, so the lower lat2 pairs with lon1.
    LatLngBounds bounds = new LatLngBounds(new LatLng(lat2, lon1), new LatLng(lat1, lon2));
    return bounds;
  }

  /**
   * Recomputed on every call: the latitude span of the tile at x=0, y=1, zoom 19, which serves as
   * the unit of the shift in mapPointToLatLng.
   */
  private static double distanceOfTile() {
    LatLngBounds b = boundsOfTile(0, 1, 19);
    return b.northeast.latitude - b.southwest.latitude;
  }

  /**
   * Returns 2*atan(e^radians(lat)) in degrees, minus 90. An input of 0 yields 0, 180 yields about
   * 85.05, and the result only approaches plus or minus 90 without reaching it.
   */
  public static double toLatitude(double lat) {
    double h0 = Math.atan(Math.exp(Math.toRadians(lat)));
    double h1 = Math.toDegrees(h0 * 2);
    return h1 - 90;
  }

  /**
   * x maps linearly, so 0 gives -180 and halfOffsetInKm gives 180. For y, y = halfOffsetInKm/2
   * makes my 0, which gives latitude 0, while y = 0 makes my pi, which gives about 85.05; larger y
   * moves south. The result is then shifted south by 30 tile spans.
   */
  public static LatLng mapPointToLatLng(MapPoint mapPoint) {
    double halfOffsetInKm = 5.35E08;
    double x = mapPoint.getX();
    double y = mapPoint.getY();
    double mx = (x * 360) / halfOffsetInKm - 180;
    double my = (y * 2 * Math.PI) / halfOffsetInKm;
    my = Math.PI - my;
    // (e^m - e^-m)/2 is sinh(m), and atan(sinh(m)) turns the projected value into a latitude in
    // radians.
    my = (Math.exp(my) - Math.exp(-my)) * 0.5;
    my = Math.atan(my);
    my = my * 180 / Math.PI;
    my -= 30 * distanceOfTile();
    return new LatLng(my, mx);
  }

  /**
   * Equality rests on the final oid alone. The display name can be replaced the first time records
   * load, and the record list is cached after that first load.
   */
  public abstract static class BaseLocation {
    private List<ContentValues> _thingsAtLocation;
    private String _title;
    private String _locationName;
    /**
     * Cache of the merged entries' oids. A null value marks it stale, and getMergedLocationOids
     * rebuilds it.
     */
    private HashSet<String> _locationOids;
    final String _locationOid;
    final List<VMapLocation> _mergedLocations;

    public BaseLocation(String locationName, String locationOid, String title) {
      _locationName = locationName;
      _locationOid = locationOid;
      _mergedLocations = new ArrayList<VMapLocation>();
      _thingsAtLocation = null;
      _title = title;
    }

    public String getLocationOid() {
      return _locationOid;
    }

    public String getName() {
      return _locationName;
    }

    public String getTitle() {
      // A location name, once taken from the location's own record in getThingsAtLocation, wins
      // over the title passed in.
      return TextUtils.isEmpty(_locationName) ? _title : _locationName;
    }

    @Override
    public boolean equals(Object o) {
      final boolean hasLocationOid = o instanceof BaseLocation;
      return hasLocationOid && getLocationOid().equals(((BaseLocation) o).getLocationOid());
    }

    /**
     * Clearing the cached oid set makes the next getMergedLocationOids include this entry.
     */
    public void addMergedLocation(VMapLocation baseLocation) {
      _mergedLocations.add(baseLocation);
      _locationOids = null;
    }

    /**
     * Duplicate oids collapse in the set, so countChildren counts distinct oids, not merged
     * entries.
     */
    public synchronized Set<String> getMergedLocationOids() {
      if (_locationOids == null) {
        _locationOids = new HashSet<String>(_mergedLocations.size());
        for (VMapLocation loc : _mergedLocations) {
          _locationOids.add(loc.getLocationOid());
        }
      }
      return _locationOids;
    }

    public boolean hasMergedLocations() {
      return countChildren() > 1;
    }

    public boolean hasManyThings() {
      return countThingsAtLocation() > 1;
    }

    public String tallyMergedLocations() {
      return getMergedLocationTally().toString();
    }

    public String tallyThingsAtLocation() {
      return getItemTally().toString();
    }

    /**
     * Both values come from the first visible record. With no records each is null, so the result
     * is the empty string.
     */
    public String getStartEndDate() {
      String start = getEntityField("start_datetime");
      String end = getEntityField("end_datetime");
      return formatStartEndDate(start, end);
    }

    /**
     * With no visible records the wrapper stands for the location itself, giving table "locations"
     * and, in getEntityOid, the location's own oid.
     */
    public String getEntityTableName() {
      return getThingsAtLocation().isEmpty() ? "locations" : getEntityField("entity_table_name");
    }

    public String getEntityOid() {
      return getThingsAtLocation().isEmpty() ? getLocationOid() : getEntityField("entity_record_oid");
    }

    public String getEntityName() {
      return getEntityField("entity_name");
    }

    protected ItemTally getItemTally() {
      ItemTally tally = new ItemTally();
      for (ContentValues qvalues : getThingsAtLocation()) {
        tally.increment(qvalues.getAsString("entity_table_name"));
      }
      return tally;
    }

    /**
     * A single entry keyed "locations" whose count is the number of distinct merged oids.
     */
    protected ItemTally getMergedLocationTally() {
      HashMap<String, Integer> loc_tally = new HashMap<String, Integer>();
      loc_tally.put("locations", countChildren());
      return new ItemTally(loc_tally);
    }

    /**
     * The first call looks up the Location by oid and uses an empty list if none is found. It then
     * drops records the user may not view, walking backward so that removing by index never shifts
     * an entry still to be checked. Next, the record whose oid equals this location's oid supplies
     * the name and is removed, leaving only other entities. Synchronized so that concurrent first
     * calls do not both load and filter.
     */
    protected synchronized List<ContentValues> getThingsAtLocation() {
      if (_thingsAtLocation == null) {
        Location loc = Location.findFirstByOid(Location.class, _locationOid);
        _thingsAtLocation = (loc != null) ? loc.getChildRelatedRecords() : new ArrayList<ContentValues>();
        if (_thingsAtLocation == null || _thingsAtLocation.isEmpty()) {
          return _thingsAtLocation;
        }
        for (int index = _thingsAtLocation.size() - 1; index >= 0; index--) {
          // if the user is not in a group allowed to see the entity, remove it from the list.
          if (!GroupRestriction.isUserAllowedToViewEntity(_thingsAtLocation.get(index).getAsString("entity_table_name"),
              _thingsAtLocation.get(index).getAsString("entity_record_oid"))) {
            _thingsAtLocation.remove(index);
          }
        }
        // use the location name from the location record if it exists
        ContentValues self = null;
        for (ContentValues qvalues : _thingsAtLocation) {
          if (_locationOid.equals(qvalues.getAsString("entity_record_oid"))) {
            _locationName = qvalues.getAsString("entity_name");
            self = qvalues;
            // Only the first matching record renames the location.
            break;
          }
        }
        if (self != null) {
          _thingsAtLocation.remove(self);
        }
      }
      return _thingsAtLocation;
    }

    protected int countThingsAtLocation() {
      return getThingsAtLocation().size();
    }

    private int countChildren() {
      return getMergedLocationOids().size();
    }

    /**
     * Logs a warning and returns null when no visible record exists.
     */
    private String getEntityField(String key) {
      if (getThingsAtLocation().isEmpty()) {
        CCLogger.warn(TAG, "getEntityField: location is empty.  Does it still exist?");
        return null;
      } else {
        return getThingsAtLocation().get(0).getAsString(key);
      }
    }

    /**
     * Yields an empty string when both dates are null. A single null date is still passed to
     * DateUtility.
     */
    String formatStartEndDate(String start, String end) {
      String enabled = "";
      if (start != null || end != null) {
        enabled = DateUtility.formatDisplayableStartAndEndDate(start, end);
      }
      return enabled;
    }

    /**
     * By default the list URL is used only when more than one record is visible.
     */
    public boolean shouldUseListUrl() {
      return hasManyThings();
    }

    public LatLng getPoint() {
      return null;
    }
  }

  /**
   * Only the factory can construct one. Its position is the centre of the coordinates rectangle,
   * converted again on each getPoint call.
   */
  public static class ImageLocation extends BaseLocation {
    MapPoint _point;
    private ImageLocation(String locationName, String entityRecordOid, String title, Rect coordinates) {
      super(locationName, entityRecordOid, title);
      // Rect centres use integer arithmetic, e.g. left 0 and right 5 give centerX 2.
      _point = new MapPoint(coordinates.centerX(), coordinates.centerY());
    }

    @Override
    public LatLng getPoint() {
      return mapPointToLatLng(_point);
    }

    @Override
    public String getEntityTableName() {
      final String entityTableName = super.getEntityTableName();
      // A wrapper with no visible records reports null here instead of "locations".
      return "locations".equals(entityTableName) ? null : entityTableName;
    }
  }

  public static class GeoLocation extends BaseLocation {
    LatLng _point;

    public GeoLocation(String locationName, String entityRecordOid, Double lat, Double longitude, String title) {
      super(locationName, entityRecordOid, title);
      // lat and longitude unbox to double, so both must be non-null.
      _point = new LatLng(lat, longitude);
    }

    @Override
    public LatLng getPoint() {
      return _point;
    }

    @Override
    public boolean shouldUseListUrl() {
      // A single item that isn't a location also uses the list url
      return countThingsAtLocation() == 1 && !getEntityTableName().equals("locations")
          ? true : super.shouldUseListUrl();
    }
  }
}
