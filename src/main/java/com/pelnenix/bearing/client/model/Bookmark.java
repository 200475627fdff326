package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bookmark marks one entity (for example an activity or organization) chosen
 * by the user. It stores the oid of that entity together with the name of the
 * table the entity came from.
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements AggregateMappable, IUpSyncable {

    private static final String TAG = "Bookmark";

    /**
     * Pairs each json key with the column it fills, for example entity_oid to entity_record_oid.
     */
    private static String[][] jsonToColumnMap = new String[][]{{"entity_oid", "entity_record_oid"}, {"entity_type", "entity_table_name"}};

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        // Any bookmarked object must be distinguished by an entity table name
        map.put("entity_table_name", String.class);
        // Any bookmarked object must be uniquely identified by an entity oid
        map.put("entity_record_oid", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String name) {
        return propertyNamesAndTypes().get(name);
    }

    /**
     * Returns a new, unsaved bookmark object holding only the given table name
     * and oid.
     */
    public static Bookmark createBookmarkWithTableNameAndEntityOid(String aTableName, String anOid) {
        Bookmark bookmark = new Bookmark();
        bookmark.setEntityTableName(aTableName);
        bookmark.setEntityRecordOid(anOid);
        return bookmark;
    }

    /**
     * Returns the unique bookmark with the given table name and oid. Returns
     * null if such a bookmark could not be found.
     *
     * @return the bookmarked object or null
     */
    public static Bookmark findBookmarkWithTableNameAndEntityOid(String aTableName, String anOid) {
        if (TextUtils.isEmpty(aTableName) || TextUtils.isEmpty(anOid)) {
            return null;
        }

        // bookmarks are stored against the base table name
        String tableName = EntityMetadata.baseTableNameFor(aTableName);
        return SyncObject.findFirstByCriteria(Bookmark.class,
                String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"), tableName, anOid);
    }

    /**
     * Checks that both inputs are not null and returns true if a bookmark with
     * the given table name and oid was found.
     */
    public static boolean isBookmark(String aTableName, String anOid) {
        // An empty string passes the null checks here but makes the find return null, so the
        // result is false.
        return (aTableName != null && anOid != null) && findBookmarkWithTableNameAndEntityOid(aTableName, anOid) != null;
    }

    /**
     * If no bookmark is found with the given criteria, a new one is created and
     * saved; otherwise the found one is deleted. The change is then passed to
     * BookmarkHelper.
     *
     * @return true if a bookmark was created
     */
    public static boolean toggleBookmark(String aTableName, String anOid) {
        if (aTableName == null || anOid == null) {
            return false;
        }

        boolean becameBookmark = false;
        // bookmarks are stored against the base table name
        String tableName = EntityMetadata.baseTableNameFor(aTableName);

        Bookmark bm = findBookmarkWithTableNameAndEntityOid(tableName, anOid);

        if (bm != null) {
            // bookmark found! delete it.
            bm.delete();
        } else {
            // bookmark not found; create it
            bm = Bookmark.createBookmarkWithTableNameAndEntityOid(tableName, anOid);
            bm.save();
            becameBookmark = true;
        }

        // use the BookmarkHelper to sync the bookmark with our API
        BookmarkHelper.toggleBookmark(bm, becameBookmark);
        return becameBookmark;
    }

    /**
     * Creates, saves and posts a bookmark unless one already exists.
     *
     * @return true if a bookmark was created
     */
    public static boolean createBookmarkAndSync(String tableName, String oid) {
        // isBookmark normalises the table name, and the bookmark created below is stored against
        // the base table name as well.
        if (isBookmark(tableName, oid)) {
            // bookmark already exists
            return false;
        }

        Bookmark bookie = Bookmark.createBookmarkWithTableNameAndEntityOid(EntityMetadata.baseTableNameFor(tableName), oid);
        bookie.save();

        BookmarkHelper.sendPost(bookie);

        BookmarkHelper.logMetric(true, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, oid);

        return true;
    }

    public static boolean deleteBookmarkAndSync(String tableName, String oid) {
        Bookmark bm = Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, oid);

        if (bm != null) {
            bm.delete();
            BookmarkHelper.sendDelete(bm);
            return true;
        }

        return false;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String anOid) {
        put("entity_record_oid", anOid);
    }

    // Bookmarks have no extra deserialized values.
    @Override
    public void appendExtraDeserializedValues(JSONObject root, String modelName) {
    }

    @Override
    public JSONObject getSyncable() {
        JSONObject json = AggregateDeserializer.toJSON(this, "bookmark");
        // The server expects a model class name for entity_type, not the stored table name, so it
        // is overwritten here.
        String entityType = EntityMetadata.modelClassNameForTableName(getEntityTableName());
        try {
            json.getJSONObject("bookmark").put("entity_type", entityType);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSyncable: failed to insert entity type for object=" + json);
        }

        return json;
    }

    @Override
    public void onSyncSuccess(Object response) {
        if (response instanceof JSONObject) {
            JSONObject json = (JSONObject) response;
            try {
                // getString throws JSONException when oid is missing, so save is skipped in that
                // case; the null check never triggers.
                String newOid = json.getJSONObject("bookmark").getString("oid");
                if (newOid != null) {
                    setOid(newOid);
                }
                try {
                    save();
                } catch (Exception e) {
                    CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", response, e.getLocalizedMessage()), e);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", response, e.getLocalizedMessage()), e);
            }
        }

    }

    @Override
    public String[][] getMappingFrom(String modelName) {
        return jsonToColumnMap;
    }

    /*
     * Keeps only one bookmark per entity: an existing bookmark for the same
     * entity with a different oid is deleted before saving.
     */
    @Override
    public long save() {
        // Runs before super.save, so a stale row for the same entity is removed first and only one
        // bookmark per entity remains.
        Bookmark existingBookie = Bookmark.findBookmarkWithTableNameAndEntityOid(this.getEntityTableName(), this.getEntityRecordOid());
        if (existingBookie != null && this.getOid() != null && !this.getOid().equals(existingBookie.getOid())) {
            // found existing bookie with non null OID and it's not equal to this bookie
            existingBookie.delete();
        }

        long rowid = super.save();
        // A result of -1 means the save failed; hasChanged watchers are marked only on success.
        if (rowid != -1) {
            // object was saved!
            setChanged();
        }
        return rowid;
    }

    @Override
    public long delete() {
        long rowCount = super.delete();
        // Marks watchers only when a row was actually removed.
        if (0 != rowCount) {
            setChanged();
        }

        return rowCount;
    }

    /**
     * Maps each watcher key to a dirty flag. It is created lazily and not synchronized, so two
     * threads calling first at the same moment could create separate maps.
     */
    private static Map<String, Boolean> hasChanged;

    private static Map<String, Boolean> getHasChangedMapping() {
        if (hasChanged == null) {
            hasChanged = new HashMap<String, Boolean>();
        }
        return hasChanged;
    }

    /**
     * Only keys already registered through hasChanged are marked; a key never seen before will
     * report true on its first call anyway.
     */
    private static void setChanged() {
        synchronized (getHasChangedMapping()) {
            for (String key : getHasChangedMapping().keySet()) {
                getHasChangedMapping().put(key, true);
            }
        }
    }

    /**
     * Returns whether bookmarks have changed since the last call with the
     * given key, and resets the flag for that key.
     *
     * @return true if there have been any bookmark changes, or the key is new
     */
    public static boolean hasChanged(String mappedObject) {
        synchronized (getHasChangedMapping()) {
            Boolean result = getHasChangedMapping().get(mappedObject);
            // Clears the flag before returning, so a second call with the same key returns false
            // until the next save or delete.
            getHasChangedMapping().put(mappedObject, false);

            if (result == null) {
                return true;
            } else {
                return result;
            }
        }
    }
}
