/*
 * Models a row of the pages table as a SyncObject whose values are read by column name. It adds
 * name, content and sequence_number to the parent's column map and reads the first two back.
 * Parcelling is left to SyncObject through the Parcel constructor.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A content page of the event guide: a name and its (HTML) content.
 */
@DatabaseTable(tableName = "pages")
public class Page extends SyncObject implements Parcelable {
    public Page() {
    }

    public Page(Parcel in) {
        super(in);
    }

    public String getName() {
        return getAsString("name");
    }

    /** The page's content, shown as its description. */
    public String getDescription() {
        return getAsString("content");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass map so the inherited columns come first, in LinkedHashMap
        // insertion order. sequence_number is declared here but no getter reads it.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("name", String.class);
        propertyNamesAndTypes.put("content", String.class);
        propertyNamesAndTypes.put("sequence_number", Integer.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the map on every call, so the names and types cannot drift apart. An unknown
        // name gives null in propertyType.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable contract requires this static field. It delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
