/*
 * Maps a row of the tracks table to a SyncObject whose name and color are read as strings. It adds
 * these two columns after the parent's in its property map and restores its values from a parcel
 * through the SyncObject constructor.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A track (theme) of the schedule; sessions name theirs by track_oid. color is the track colour as "#rrggbb".
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject implements Parcelable {
    public Track() {
    }

    public Track(Parcel in) {
        super(in);
    }

    public String getName() {
        return getAsString("name");
    }

    public String getColor() {
        return getAsString("color");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first, then name and color. propertyNames and propertyType
        // rebuild this map on every call.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("color", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Returns null for any property that is not one of these columns.
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
