package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Stored in the "maps" table. Column values are kept under the names listed in
 * propertyNamesAndTypes(), and width, height and tile size are read from MapSetting rows rather
 * than from columns.
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject implements Parcelable {
    private static final String TAG = Map.class.getSimpleName();

    public enum MapType {
        IMAGE,
        GEO
    }
    
    public Map () { super(); }
    
    public Map (final Parcel in) { super(in); }
    
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Inherited columns are inserted first and LinkedHashMap keeps insertion order, so this
        // class's columns always follow the base columns.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();

        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("map_type", String.class);
        propertyNamesAndTypes.put("tile_package_url",String.class);
        propertyNamesAndTypes.put("image_updated_at", Date.class);
        
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(final String theColumn) {
        return propertyNamesAndTypes().get(theColumn);
    }
    
    /**
     * Returns the name of the Map object
     * @return name of the Map object
     */
    public String getName() {
        return getAsString("name");
    }
    
    /**
     * Sets the name of the Map object
     * @param aName name to set for the Map object
     */
    public void setName(final String aName) {
        put("name", aName);
    }

    /**
     * Returns the map type of the Map object
     * @return map type of the Map object
     */
    public String getMapType() {
        return getAsString("map_type");
    }
    
    /**
     * Sets the map type of the Map object
     * @param aMapType map type to set for the Map object (e.g. Image, Geo)
     */
    public void setMapType(final String aMapType) {
        put("map_type", aMapType);
    }
    
    public int getHeight() {
        return heightSetting();
    }
    
    public int getWidth() {
        return widthSetting();
    }

    /**
     * Returns the map package url of the Map object
     * @return map package url of the Map object
     */
    public String getTilePackageUrl() {
        return getAsString("tile_package_url");
    }
    
    /**
     * Sets the map package url of the Map object
     * @param aMapPackageUrl map package url for the Map object
     */
    public void setTilePackageUrl(final String aMapPackageUrl) {
        put("tile_package_url", aMapPackageUrl);
    }
    
    /**
     * Returns the last time the image was updated for the Map object
     * @return last time the image was updated for the Map object
     */
    public Date getImageUpdatedAt() { return getAsUTCDate("image_updated_at"); }
    
    /**
     * Sets the last time the image was updated for the Map object
     * @param aMapImageUpdatedAt last time the image was updated for the Map object
     */
    public void setImageUpdatedAt(final Date aMapImageUpdatedAt) {
    	putUTC("image_updated_at", aMapImageUpdatedAt);
    }
 
	@Override
	public String toString() {
		return getFormattedValues("oid", "name", "map_type");
	}

	/**
	 * Required by Parcelable; unparceling goes through the Map(Parcel) constructor.
	 */
	public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
		
		public Map createFromParcel(final Parcel in) {
            return new Map(in);
        }

        public Map[] newArray(final int size) {
            return new Map[size];
        }
    };

    /**
     * String to represent a map feature. This method looks up the setting for the map feature and returns
     * the value
     * @param settingForName name of the setting to query
     * @return value of the setting being queried
     */
    public String settingAsStringForName(final String settingForName) {
        // Stays null when no MapSetting row matches both this map's oid and the given name.
        String mapSettingValue = null;

        // With the givin map and name of the setting, we'll query for the value
        MapSetting theSetting = findFirstByCriteria(MapSetting.class, "map_oid = ? AND name = ?", getOid(), settingForName);

        // When we have a setting, we'll get the value.
        if (theSetting != null) {
            mapSettingValue = theSetting.getValue();
        }

        return mapSettingValue;
    }

    /**
     * Integer to represent a map feature. This method looks up the setting for the map feature and returns
     * the integer value
     * @param settingForName name of the setting to query
     * @return value of the setting being queried
     */
    public int settingAsIntegerForName(final String settingForName) {
        // Integer.MIN_VALUE marks a missing setting, so callers of width, height and tile size
        // must check for it. A stored value that is not a plain integer makes Integer.parseInt
        // throw NumberFormatException.
        int mapSettingValue = Integer.MIN_VALUE;

        String theMapSetting = this.settingAsStringForName(settingForName);

        if (theMapSetting != null) {
            mapSettingValue = Integer.parseInt(theMapSetting);
        }

        return mapSettingValue;
    }

    /**
     * Returns the width setting of the map
     * @return width setting of the map
     */
    public int widthSetting() {
        return settingAsIntegerForName("map.width");
    }

    /**
     * Returns the height setting of the map
     * @return height setting of the map
     */
    public int heightSetting(){
        return settingAsIntegerForName("map.height");
    }

    /**
     * Returns the tile size setting of the map
     * @return tile size setting of the map
     */
    public int tileSizeSetting() {
        return settingAsIntegerForName("map.tileSideLength");
    }
    
    /**
     * Returns the full map tile base directory
     * @return the full map tile base directory
     */
    public String getFullTileBaseDir(final String eventOid) {
    	// This only logs a warning; building the path continues either way.
    	if (StringUtility.isNullOrEmpty(getAsString("image_updated_at"))) {
			CCLogger.warn(TAG, "getFullTileBaseDir: image updated at was null!  Versioning may not operate correctly.");
		}
    	return getParentDirForMap(eventOid) + "/" + getTileFolderName();
    }
    
    /**
     * Return the path where all versions of the current map should be saved
     * @return the path where all versions of the current map should be saved
     */
    public String getParentDirForMap(final String eventOid) {
    	// No separator is added here because the base directory already ends in "map_tiles/", e.g.
    	// ".../map_tiles/" + "abc" gives ".../map_tiles/abc".
    	return getMapTilesBaseDirectory(eventOid) + getOid();
    }
    
    /**
     * Returns the tile folder name for the current map.
     * The formatting of this folder name is simply the getTime() of the
     * getImageUpdatedAt() date.
     * @return the tile folder name for the current map
     */
    public String getTileFolderName() {
    	final Date updatedAt = getImageUpdatedAt();
    	if (null == updatedAt) {
    		CCLogger.error(TAG, "getTileFolderName: imageUpdatedAt is null for map=" + this);
    		return null;
    	}
    	// The folder name is the epoch time in milliseconds, e.g. a date 1500 ms after the epoch
    	// gives "1500". Each new image date therefore gets its own folder under
    	// getParentDirForMap().
    	return String.valueOf(updatedAt.getTime());
    }
    
    private String getMapTilesBaseDirectory(final String eventOid) {
    	return FileManager.getEventAssetAbsolutePath(eventOid) + "map_tiles/";
    }

	public MapType getType() {
		final String mapType = getMapType();
		// Locale.US keeps upper-casing independent of the device locale, so "image" always becomes
		// "IMAGE". MapType.valueOf throws IllegalArgumentException for any name other than IMAGE
		// or GEO.
		return null == mapType ? null : MapType.valueOf(mapType.toUpperCase(Locale.US));
	}

	@Override
	public boolean equals(final Object o) {
		// Two maps are equal when both oid and image_updated_at match, with null matching null.
		// Name and type are ignored.
		if (null == o || !(o instanceof Map)) return super.equals(o);
		final Map map = (Map) o;
		final boolean oidsAreSame;
		if (null != getOid()) {
			oidsAreSame = getOid().equals(map.getOid());
		} else {
			oidsAreSame = null == map.getOid();
		}
		final boolean imageUpdatedAtsAreSame;
		if (null != getImageUpdatedAt()) {
			imageUpdatedAtsAreSame = getImageUpdatedAt().equals(map.getImageUpdatedAt());
		} else {
			imageUpdatedAtsAreSame = null == map.getImageUpdatedAt();
		}
		return oidsAreSame && imageUpdatedAtsAreSame;
	}

	public static String getMapTypeStringForMetrics(final Map map) {
		// A null map counts as GEO. A map whose map_type is null yields "undefined map_type".
		MapType mapType = null != map ? map.getType() : MapType.GEO;
		final TrackedParameterContext mapTypeFromType;
		if (MapType.IMAGE == mapType) {
			mapTypeFromType = TrackedParameterContext.ACTION_CONTEXT_IMAGE_MAP;
		} else if (MapType.GEO == mapType){
			mapTypeFromType = TrackedParameterContext.ACTION_CONTEXT_GEO_MAP;
		} else {
			return "undefined map_type";
		}
		return mapTypeFromType.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
