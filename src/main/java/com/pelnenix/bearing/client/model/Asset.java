/*
 * Wraps one row of the assets table, keeping its columns as named values inside SyncObject. Each
 * accessor reads or writes one column. propertyNamesAndTypes extends the parent's column list with
 * this table's columns and types, and propertyNames and propertyType both derive from it.
 * Parcelling is left to SyncObject; this class only supplies the constructor that CREATOR calls.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * A file attached to an entity (entity_table_name, entity_record_oid): an image (IMAGE_MAIN, IMAGE_DETAIL, IMAGE_USER) or a DOCUMENT, by asset_type.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject implements Parcelable {
    public Asset() {
    }

    public Asset(Parcel in) {
        // The values are read back by SyncObject's Parcel constructor; this class adds no
        // parcelled fields of its own.
        super(in);
    }

    public String getEntityTableName() {
        // Every getter and setter uses a column name as its key; these names must match the ones
        // listed in propertyNamesAndTypes.
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String value) {
        put("entity_table_name", value);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String value) {
        put("entity_record_oid", value);
    }

    public String getAssetType() {
        return getAsString("asset_type");
    }

    public void setAssetType(String value) {
        put("asset_type", value);
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setCaption(String value) {
        put("caption", value);
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public void setAssetUrl(String value) {
        put("asset_url", value);
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String value) {
        put("asset_path", value);
    }

    public String getThumbnailUrl() {
        // The thumbnail's url and path are stored under asset_thumb_url and asset_thumb_path,
        // which are not keys named after these accessors.
        return getAsString("asset_thumb_url");
    }

    public void setThumbnailUrl(String value) {
        put("asset_thumb_url", value);
    }

    public String getThumbnailPath() {
        return getAsString("asset_thumb_path");
    }

    public void setThumbnailPath(String value) {
        put("asset_thumb_path", value);
    }

    /** The thumbnail (the full image when there is no thumbnail), drawn at the given size. */
    public SizedLoadable getThumbnailLoadable(int width, int height) {
        String url = getThumbnailUrl();
        String path = getThumbnailPath();
        // Falls back to the full asset only when both thumbnail fields are null; e.g. a thumbnail
        // url with no path still uses the thumbnail, with a null path.
        if (url == null && path == null) {
            url = getAssetUrl();
            path = getAssetPath();
        }
        // ThemedLoadable takes the path first and the url second.
        return new SizedLoadable(new ThemedLoadable(path, url), null, width, height);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Appends this table's columns after the parent's, in this order, each with the type its
        // value is stored as; sequence_number is the only Integer.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("entity_table_name", String.class);
        propertyNamesAndTypes.put("entity_record_oid", String.class);
        propertyNamesAndTypes.put("asset_type", String.class);
        propertyNamesAndTypes.put("caption", String.class);
        propertyNamesAndTypes.put("asset_url", String.class);
        propertyNamesAndTypes.put("asset_path", String.class);
        propertyNamesAndTypes.put("asset_thumb_url", String.class);
        propertyNamesAndTypes.put("asset_thumb_path", String.class);
        propertyNamesAndTypes.put("asset_tablet_url", String.class);
        propertyNamesAndTypes.put("asset_tablet_path", String.class);
        propertyNamesAndTypes.put("sequence_number", Integer.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        // Both this and propertyType derive from propertyNamesAndTypes, so a column added there is
        // named and typed here too; an unknown name gives a null type.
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

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
