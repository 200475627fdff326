/*
 * Wraps one database row as a ContentValues map, with typed getters and putters, and runs queries,
 * saves and deletes for any subclass by resolving its table and database context type. Static
 * finders check that the needed database is usable, query through the storage manager's query
 * helper, and turn each cursor row into a new subclass instance via its no-argument constructor.
 * save() picks update or insert by oid, filling pk, oid, created_at and updated_at first. Dates
 * are stored as formatted strings in a given time zone and must be read back with the same zone.
 * Equality and hashing use oid and the context-type field.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * SyncObject acts as a ContentValues wrapper and handles data translation.
 * 
 * There are some common attributes defined in SyncObject, 'oid', 'pk', 'updated_at', 'created_at', etc.
 * 
 */
@DBContext(DBContext.DBContextType.EVENT)
public abstract class SyncObject implements IJSONSerializable {
    /**
     * Tag passed to every CCLogger call in this class.
     */
    private static final String TAG = "SyncObject";
    /**
     * Static cache from entity class to the context type read from its DBContext annotation,
     * shared by all instances and filled lazily by getDBContextTypeForClass.
     */
    protected static HashMap<Class<? extends IJSONSerializable>,DBContext.DBContextType> _dbContextTypesAndClasses =
            new LinkedHashMap<Class<? extends IJSONSerializable>, DBContext.DBContextType>();
    /**
     * One shared helper instance, handed out by getDateHelper; the date getters and putters here
     * call SyncDateHelper's static methods instead.
     */
    private static final SyncDateHelper _dateHelper = new SyncDateHelper();
    /**
     * Filled on first use by getStorageManager; the finders call StorageManager.getInstance()
     * directly instead of using this field.
     */
    private static StorageManager storageManager;

    /**
     * Backing store for every attribute; it may hold only some of the columns, and the getters
     * return null (or 0 and false for the primitive and boolean forms) for missing keys.
     */
    private ContentValues _contentValues;
    protected DBContext.DBContextType _dbContextType;

    /**
     * Objects built this way start with updated_by "C"; saveWithUpdatedAt reads that marker to
     * decide whether to stamp updated_at. Rows loaded by newItem also run this constructor, but
     * initialize then replaces the whole map, so their updated_by comes from the row.
     */
    public SyncObject() {
        initialize(new ContentValues());
        setUpdatedBy("C");  // created by us
    }

    /**
     * Looks up the StorageManager singleton once and reuses it on later calls.
     */
    static StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }
        return storageManager;
    }

    /**
     * Replaces the map with the ContentValues read from the parcel; it must read the same single
     * parcelable that writeToParcel writes.
     */
    protected void readFromParcel(Parcel in) {
        _contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    /**
     * Restores from a parcel written by writeToParcel; unlike the no-argument constructor it does
     * not set updated_by, so the parcelled value is kept.
     */
    public SyncObject(Parcel in) { initialize(in.<ContentValues>readParcelable(null)); }

    /**
     * Rejects a null map with a RuntimeException, so an object built through this path always has
     * a backing map.
     */
    protected void initialize(ContentValues contentValues) {
        if (contentValues == null) {
            throw new RuntimeException("You must provide a valid ContentValues to initialize a SyncObject.");
        } else {
            _contentValues = contentValues;
        }
    }


    /**
     * Returns a copy, so callers can change the result without touching this object's values.
     */
    protected final ContentValues getContentValues() {
        ContentValues resultValues = new ContentValues();
        resultValues.putAll(_contentValues);
        return resultValues;
    }

    /**
     * Swaps in the caller's map as is, with no null check and no copy, so later changes by the
     * caller show up here.
     */
    protected void setContentValues(ContentValues contentValues) {
        _contentValues = contentValues;
    };


    // Lookup any existing dBContextType entry for the supplied class, update if there is not already a matching one
    public static DBContextType getDBContextTypeForClass(Class<? extends IJSONSerializable> clazz){
        DBContextType dBContextType = _dbContextTypesAndClasses.get(clazz);
        if( dBContextType == null){
            dBContextType = clazz.getAnnotation(DBContext.class).value();
            if (dBContextType != null) {
                _dbContextTypesAndClasses.put(clazz , dBContextType);
            }
        }

        return dBContextType;
    }


    /**
     * Resolves the context type from the runtime class annotation, not from the _dbContextType
     * field.
     */
    public DBContext.DBContextType getDBContextType() {
        return getDBContextTypeForClass(getClass());
    }

    public String getOid() {
        return getAsString(ATTRIBUTES.OID);
    }

    public void setOid(String oid){
        put(ATTRIBUTES.OID, oid);
    }

    /**
     * A missing pk reads as 0, which saveWithUpdatedAt treats as not yet stored.
     */
    public long getId() { return getAsLongPrimitive(ATTRIBUTES.PK); }

    public void setId(long pk){put(ATTRIBUTES.PK, pk);}

    /**
     * All four timestamp accessors below use UTC for both formatting and parsing, so values
     * written here read back unchanged.
     */
    public Date getCreatedAt() { return getAsUTCDate(ATTRIBUTES.CREATED_AT); }

    public void setCreatedAt(Date date) { putUTC(ATTRIBUTES.CREATED_AT, date);}

    public Date getUpdatedAt() { return getAsUTCDate(ATTRIBUTES.UPDATED_AT); }

    public void setUpdatedAt(Date date) { putUTC(ATTRIBUTES.UPDATED_AT, date); }

    public String getUpdatedBy() { return getAsString(ATTRIBUTES.UPDATED_BY); }

    public void setUpdatedBy(String createdBy) { put(ATTRIBUTES.UPDATED_BY, createdBy); }

    public Date getLastSync() { return getAsUTCDate(ATTRIBUTES.LAST_SYNC); }

    public void setLastSync(Date date) { putUTC(ATTRIBUTES.LAST_SYNC, date); }

    protected static SyncDateHelper getDateHelper() {
        return _dateHelper;
    }

    /**
     * Null oid returns null without querying; otherwise matches the oid column exactly.
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {return findFirstByOid(clazz, oid, null);}

    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid, com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        if (oid == null) {
            return null;
        } else {
            return findFirstByField(clazz, ATTRIBUTES.OID, oid, dbContext);
        }
    }

    /**
     * This method is typically used for looking up rows based on OID or another unique key / known string.
     */
    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String dbFieldName, String uniqueKey) {
        return findFirstByField(clazz, dbFieldName, uniqueKey, null);
    }

    /**
     * Builds "<field> = ?" with the key bound as the only argument; no limit is passed, so every
     * match is loaded and only the first is kept.
     */
    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String dbFieldName, String uniqueKey, com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        String criteria = String.format("%s = ?", dbFieldName);
        String[] criteriaArgs = new String[]{uniqueKey};

        List<T> listOf = findByCriteria(false, clazz, dbContext, criteria, criteriaArgs, null, null);
        return listOf.isEmpty() ? null : listOf.get(0);
    }

    /**
     * Unlike findFirstByField, passes limit "1", so at most one row is read.
     */
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String criteria, String... criteriaArgs) {
        List<T> listOf = findByCriteria(false, clazz, criteria, criteriaArgs, null, "1");
        return listOf.isEmpty() ? null : listOf.get(0);
    }

    /**
     * Example: values ["a","b"] with field "oid" builds "oid in (?,?)" and binds both strings in
     * order.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String dbFieldName, List<String> values) {
        if (values != null && values.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder sb = new StringBuilder();
        // One "?" per value, then the trailing comma is dropped before closing the list.
        if (values != null && !values.isEmpty()) {
            sb.append(dbFieldName);
            sb.append(" in (");
            for (int i = 0; i < values.size(); i++) {
                sb.append("?,");
            }

            sb.deleteCharAt(sb.length() - 1); // remove last ","
            sb.append(")");
        }

        // With a null values list, criteria is empty and becomes null, so every row is returned.
        // An empty (non-null) list returns no rows before this point.
        String[] criteriaArgs = values != null ? new String[values.size()] : null;
        String criteria = sb.toString();
        return findByCriteria(false, clazz, StringUtility.isNullOrEmpty(criteria) ? null : criteria, criteriaArgs != null ? values.toArray(criteriaArgs) : null, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria) {
        return findByCriteria(false, clazz, criteria, null, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String orderBy) {
        return findByCriteria(false, clazz, criteria, null, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs) {
        return findByCriteria(false, clazz, criteria, criteriaArgs, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy) {
        return findByCriteria(false, clazz, criteria, criteriaArgs, orderBy, null);
    }

    /**
     * Delegates with a null DBContext, so the query goes to the database picked by the class
     * annotation.
     */
    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy, String limit) {
        return findByCriteria(distinct, clazz, null, criteria, criteriaArgs, orderBy, limit);
    }

    /**
     * Creates and returns a list of the objects based on the parameters passed in.
     *
     * @param distinct     Returns only distinct values of fields
     * @param clazz        Type of object to be returned
     * @param dbContext    context database specifically passed
     * @param criteria     Matching criteria in string format
     * @param criteriaArgs Matching criteria args in string array format
     * @param orderBy      Order by fields in string format
     * @param limit        Limit the number of records up to the provided value
     * @param <T>          Allows for polymorphism.
     * @return List of values or Empty list if unsuccessful or no matching values are found.
     */
    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext,
                                                                String criteria, String[] criteriaArgs,
                                                                String orderBy, String limit) {
        // Stays null unless the cursor has at least one row, and the method then returns an empty
        // list.
        List<T> resultItems = null;
        DBContext.DBContextType dbContextType = getDBContextTypeForClass(clazz);
        try {
            // An EventDb context passed in is checked for a selected event oid and is also used
            // for the query below; any other context, including null, falls back to the class's
            // annotated context type.
            if(dbContext instanceof com.pelnenix.bearing.client.util.db.DBContext.EventDb){
                checkDBAvailability(dbContext);
            }else{
                checkDBAvailability(dbContextType);
            }
        } catch (DatabaseException dbe) {
            // Asserts raised by the type-based check carry only the short message; other failures
            // log every query argument to help locate the call.
            if (dbe.isDbAssert()) {
                CCLogger.error(TAG, "findByCriteria", dbe.getMessage(), dbe, false);
            } else {
                CCLogger.error(TAG,"findByCriteria", String.format("error = %s, distinct = %s, clazz = %s, criteria = %s, criteriaArgs = %s, orderBy = %s, limit = %s",
                                dbe.getMessage(), distinct, clazz, criteria, Arrays.toString(criteriaArgs), orderBy, limit), dbe, false);
            }
            return Collections.emptyList();
        }
        // Classes with no table name yield an empty list without querying.
        String tableName = EntityMetadata.tableNameForClass(clazz);
        if (tableName == null) {
            return Collections.emptyList();
        }

        Cursor cursor = null;
        try {
            if( dbContext instanceof com.pelnenix.bearing.client.util.db.DBContext.EventDb) {
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContext, distinct, tableName,
                        null, criteria, criteriaArgs, null, null, orderBy, limit);
            } else {
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContextType, distinct, tableName,
                        null, criteria, criteriaArgs, null, null, orderBy, limit);
            }
            // moveToFirst is false for an empty cursor, so no list is created and an empty list is
            // returned.
            if (cursor != null && cursor.moveToFirst()) {
                resultItems = new ArrayList<T>();
                do {
                    // Each row becomes a fresh instance; if instantiation fails newItem returns
                    // null and that null is added to the list.
                    resultItems.add(newItem(clazz, cursor));
                } while (cursor.moveToNext());
            }
        } catch (DatabaseException e) {
            CCLogger.error(TAG,"findByCriteria", String.format("SyncObject encountered error : %s for parameters"
                    + " - distinct = %s, clazz = %s, criteria = %s, criteriaArgs = %s, orderBy = %s, limit = %s",
                    e.getLocalizedMessage(), distinct, clazz, criteria, Arrays.toString(criteriaArgs), orderBy, limit), e);
        } finally {
            // The cursor is closed on every path, and a failure while closing is only logged so
            // the rows already read are still returned.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    CCLogger.error(TAG,"findByCriteria", "SyncObject encountered error on close", e);
                }
            }
        }

        if (resultItems != null) {
            return resultItems;
        }
        return Collections.emptyList();
    }

    /**
     * This method is a stripped down version of the findByCriteria method.
     * You cannot specify any specific parameters for this query.
     * If the user needs more specific results, they should write out their own query.
     *
     * @param clazz    Type of object to be returned
     * @param query    Query you want to be executed in string format
     * @param whereArgs Query parameters you want to be used in the query specified.
     * @param <T>      Allows for polymorphism.
     * @return List of values or Empty list if unsuccessful or no matching values are found.
     */
    public static <T extends SyncObject> List<T> findByRawQuery(Class<T> clazz, String query, String... whereArgs) {
        // Only the class's annotated context type is checked and queried; the class's table name
        // is checked for null but not used, since the raw query names its own tables.
        List<T> resultItems = null;
        DBContext.DBContextType dbType = getDBContextTypeForClass(clazz);
        try{
            checkDBAvailability(dbType);
        } catch (DatabaseException dbe) {
            CCLogger.error(TAG,"findByRawQuery", String.format("Error - unable to perform query without a selected event."
                    + " clazz = %s, query = %s",
                    clazz, query), dbe);
            return Collections.emptyList();
        }
        String tableName = EntityMetadata.tableNameForClass(clazz);
        if (tableName == null) {
            return Collections.emptyList();
        }
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query,
                    whereArgs, dbType);
            if (cursor != null && cursor.moveToFirst()) {
                resultItems = new ArrayList<T>();
                do {
                    resultItems.add(newItem(clazz, cursor));
                } while (cursor.moveToNext());
            }
        } catch (DatabaseException e) {
            CCLogger.error(TAG,"findByRawQuery",String.format("SyncObject encountered error : %s for parameters"
                    + " - clazz = %s, query = %s",
                    e.getLocalizedMessage(), clazz, query), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    CCLogger.error(TAG,"findByRawQuery",String.format("SyncObject encountered error : %s for parameters"
                            + " - clazz = %s, query = %s",
                            e.getLocalizedMessage(), clazz, query), e);
                }
            }
        }

        if (resultItems != null) {
            return resultItems;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Get a list of all objects of given class.
     */
    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        // Null criteria, args, order and limit select every row of the class's table in the given
        // context.
        return findByCriteria(false, clazz, dbContext, null, null, null, null);
    }

    /**
     * Get a list of all objects of given class.
     */
    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz) {
        return findByCriteria(clazz, null);
    }



    /**
     * Creates an object of clazz type with a cursor record.
     */
    public static <T extends SyncObject> T newItem(Class<T> clazz, Cursor cursor) {
        // Copies the cursor's current row into a new map, so the cursor must already sit on a
        // valid row.
        ContentValues cv = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, cv);
        return newItem(clazz, cv);
    }

    private static <T extends SyncObject> T newItem(Class<T> clazz, ContentValues cv) {
        T item = null;
        try {
            // Needs an accessible no-argument constructor; on failure the error is logged and null
            // is returned.
            item = clazz.newInstance();
            // Replaces the constructor's map, including its updated_by "C", with the row's values.
            item.initialize(cv);
        } catch (IllegalAccessException e) {
            CCLogger.error(TAG,"newItem", "the default constructor is not visible", e);
        } catch (InstantiationException e) {
            CCLogger.error(TAG,"newItem", "the instance can not be created", e);
        }
        return item;
    }

    public static <T extends SyncObject> long getCount(Class<T> clazz) {
        return getCount(clazz, null);
    }

    /**
     * A null class gives 0 without querying, and an empty where clause counts every row; no
     * event-availability check is made here.
     */
    public static <T extends SyncObject> long getCount(Class<T> clazz, String whereClause, String... whereArgs) {

        if (clazz == null) {
            return 0;
        }

        long rowCount = 0;
        String tableName = EntityMetadata.tableNameForClass(clazz);
        // Example: whereClause "active = ?" gives "select count(*) as row_count from <table> where
        // active = ?", with whereArgs bound to its placeholders.
        String sql = TextUtils.isEmpty(whereClause) ? String.format("select count(*) as %s from %s", "row_count", tableName) :
                String.format("select count(*) as %s from %s where %s", "row_count", tableName, whereClause);

        List<ContentValues> cvs = getStorageManager().getDatabaseQueryHelper().resultsForQuery(sql, whereArgs, getDBContextTypeForClass(clazz));

        // The count is read from the row_count alias of the first result row; with no rows the
        // count stays 0.
        if (cvs.size() > 0) {
            ContentValues cv = cvs.get(0);
            rowCount = cv.getAsLong("row_count");
        }

        return rowCount;
    }

    /**
     * A null context passes; a context whose event oid is null fails with a DatabaseException.
     */
    private static void checkDBAvailability(com.pelnenix.bearing.client.util.db.DBContext dbContext){
        boolean fail = false;

        if(dbContext != null) {
            fail = dbContext.getEventOid() == null;
        }
        if (fail) {
            throw new DatabaseException("Unable to perform query without a selected event");
        }
    }

    /**
     * Fails only for the EVENT type when no selected event JSON exists; other types always pass.
     * The dbAssert flag lets findByCriteria log a shorter message.
     */
    private static void checkDBAvailability(DBContextType contextType) throws DatabaseException {
        boolean fail = false;
        fail = DBContext.DBContextType.EVENT == contextType && Event.getSelectedEventJSON() == null;
        if (fail) {
            DatabaseException dbe = new DatabaseException("Unable to perform query without a selected event");
            dbe.setDbAssert(true);
            throw dbe;
        }

    }

    /**
     * fields (DB column mappings) that should not be serialized to the JSON big blob.
     *
     * @return list of attribute names to exclude
     */
    protected static List<String> jsonFieldsToExcludeOnSerialize() {
        List<String> attributeNames = new ArrayList<String>();
        attributeNames.add(ATTRIBUTES.OID);
        attributeNames.add(ATTRIBUTES.PK);
        attributeNames.add(ATTRIBUTES.CREATED_AT);
        attributeNames.add(ATTRIBUTES.UPDATED_AT);
        attributeNames.add(ATTRIBUTES.UPDATED_BY);
        return attributeNames;
    }

    public long save() {
        return saveWithUpdatedAt(new Date());
    }

    /**
     * updated_at is overwritten only for objects still marked "C" or with no updated_at; a loaded
     * row with another updated_by keeps its timestamp.
     */
    public long saveWithUpdatedAt(Date date) {
        if ("C".equals(getUpdatedBy()) || getUpdatedAt() == null) {
            setUpdatedAt(date);
        }

        // if pk is not set then check if an object exists with same oid
        if (getId() <= 0 && getOid() != null) {
            long pk = localPkForOid(getClass(), getOid());
            if (pk != -1) {
                setId(pk);
            }
        }

        // if pk is set during insert ensure that oid value is present
        if (getId() > 0 && getOid() == null) {
            setOid(localOidForPk(getClass(), getId()));
        }

        // Any object still without an oid gets a generated one, so update below always has an oid
        // to match.
        if (getOid() == null) {
            setOid(OidGenerator.generateOidString());
        }

        // Update goes first; the path taken sets the return value, update()'s result when it is
        // nonzero and insert()'s otherwise.
        long id = update();
        // update returns 0 if the record doesn't exist yet, so fall back to insert
        if (id == 0) {
            // created_at is only filled on the insert path, and only if not already set, so
            // updates never change it.
            if (getCreatedAt() == null) {
                setCreatedAt(date);
            }
            id = insert();
        }
        return id;
    }



    public long insert() {
        try {
            // Writes the live map, not a copy; LAST_SYNC is passed as the third argument, and any
            // exception is logged and turned into -1.
            return getStorageManager().getDatabaseQueryHelper().insertOrThrow(getDBContextType(), EntityMetadata.tableNameForClass(getClass()),ATTRIBUTES.LAST_SYNC, _contentValues);
        } catch (Exception e) {
            CCLogger.error(TAG,"insert",String.format("insert failed. Exception = %s for class = %s",e.getLocalizedMessage() , getClass()), e);
        }
        return -1;
    }

    /**
     * Deletes rows whose oid matches this object's oid; with no oid nothing is run and -1 is
     * returned.
     */
    public long delete() {
        String oid = getOid();
        return oid != null
                ? getStorageManager().getDatabaseQueryHelper().delete(getDBContextType(),
                EntityMetadata.tableNameForClass(getClass()), String.format("%s = ?", ATTRIBUTES.OID), new String[]{oid})
                : -1;
    }

    /**
     * Returns -1 when the context type cannot be used (EVENT with no selected event) or the table
     * name is null.
     */
    public static <T extends SyncObject> long delete(Class<T> clazz, String[] oids) {
        DBContextType dbContextType = getDBContext(clazz);
        if (dbContextType == null) {
            return -1;
        }
        String tableName = EntityMetadata.tableNameForClass(clazz);
        if (tableName == null) {
            return -1;
        }

        String whereClause = null;
        // With null or empty oids the where clause stays null; otherwise one placeholder per oid,
        // e.g. three oids give "oid in (?, ?, ?)".
        if (oids != null && oids.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < oids.length; i++) {
                sb.append(i == 0 ? "?" : ", ?");
            }
            whereClause = String.format("oid in (%s)", sb.toString());
        }

        return getStorageManager().getDatabaseQueryHelper().delete(dbContextType, tableName, whereClause, oids);
    }

    /**
     * Returns null, after logging, for an EVENT class when no event is selected, so callers can
     * skip the database work.
     */
    protected static <T extends SyncObject> DBContextType getDBContext(Class<T> clazz) {
        DBContextType dbContextType = getDBContextTypeForClass(clazz);
        if (DBContext.DBContextType.EVENT == dbContextType) {
            Event event = Event.getSelectedEvent();
            if (event == null) {
                CCLogger.error(TAG,"getDBContext", "unable to get context without a selected event.");
                dbContextType = null;
            }
        }
        return dbContextType;
    }

    /**
     * Matches the row by oid and writes the whole map; without an oid -1 is returned and nothing
     * is run.
     */
    public long update() {
        String oid = getOid();
        return oid != null
                ? getStorageManager().getDatabaseQueryHelper().update(getDBContextType(),
                EntityMetadata.tableNameForClass(getClass()),
                _contentValues, String.format("%s = ?", ATTRIBUTES.OID), new String[]{oid})
                : -1;
    }

    /**
     * The old oid is read before the new one is written, so the row is found by its old oid and
     * then gets the new one. Example: oid "a" with newOid "b" updates the row where oid = "a" and
     * sets its oid to "b". A null newOid leaves the oid as it is.
     */
    public long updateWithNewOid(String newOid) {
        String oid = getOid();
        if (newOid != null) {
            _contentValues.put(ATTRIBUTES.OID, newOid);
        }
        return oid != null
                ? getStorageManager().getDatabaseQueryHelper().update(getDBContextType(),
                EntityMetadata.tableNameForClass(getClass()),
                _contentValues, String.format("%s = ?", ATTRIBUTES.OID), new String[]{oid})
                : -1;
    }

    /**
     * Get the local primary key for a given type and oid
     *
     * @param clazz Class type of object to find based on standard java classes.
     * @param oid   Identifies the object to be found.
     * @return id that corresponds to the oid provided, -1 if not found
     */
    public static long localPkForOid(Class<? extends SyncObject> clazz, String oid) {
        SyncObject item = findFirstByOid(clazz, oid);
        return item != null ? item.getId() : -1;
    }

    /**
     * Builds the criteria by joining the number into the text, e.g. pk 42 gives " pk = 42", and
     * reads at most one row.
     */
    public static String localOidForPk(Class<? extends SyncObject> clazz, long pk) {
        SyncObject item = findFirstByCriteria(clazz, " pk = " + pk);
        return item != null ? item.getOid() : null;
    }

    //<editor-fold desc="getters">
    public Object get(String key) {
        return _contentValues.get(key);
    }

    /**
     * Parses the stored string as a JSON array; any parse or instantiation error is logged, and a
     * missing value or failure gives an empty list.
     */
    public List<String> getAsList(String key) {
        Object obj = _contentValues.get(key);
        if (obj != null) {
            try {
                return (List<String>) ObjectJSONSerializer.deserializeJSONObject(JSONArrayInstrumentation.init((String) obj));
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
            } catch (JSONException e) {
                CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * One-character values are read as flags: "1", "t" or "T" give true and anything else false.
     * Longer values go through ContentValues.getAsBoolean, and a missing key gives false. Example:
     * a stored integer 1 prints as "1" and reads true, while a stored Boolean true prints as
     * "true" and takes the longer path.
     */
    public Boolean getAsBoolean(String key) {
        Boolean value = false;
        Object object = _contentValues.get(key);
        if (object != null) {
            if (object.toString().length() == 1) {
                if (_contentValues.getAsString(key) == null || _contentValues.getAsString(key) == null) {
                   return false;
                } else {
                    return _contentValues.getAsString(key).equals("1") || _contentValues.getAsString(key).equalsIgnoreCase("t");
                }
            } else {
                value = _contentValues.getAsBoolean(key);
            }
        }
        return value;
    }

    public Double getAsDouble(String key) {
        return _contentValues.getAsDouble(key);
    }

    public Integer getAsInteger(String key) {
        return _contentValues.getAsInteger(key);
    }

    /**
     * The primitive forms turn a missing or unparsable value into 0.
     */
    public int getAsIntPrimitive(String key) {
        Integer value = _contentValues.getAsInteger(key);
        return (value != null) ? value : 0;
    }

    public Long getAsLong(String key) {
        return _contentValues.getAsLong(key);
    }

    public long getAsLongPrimitive(String key) {
        Long value = _contentValues.getAsLong(key);
        return (value != null) ? value : 0;
    }

    public String getAsString(String key) {
        return _contentValues.getAsString(key);
    }

    public Date getAsUTCDate(String key) {
        return getDate(key, DateFormatterConstants.UTC_TZ);
    }

    /**
     * Parses with the selected event's time zone, so the value must have been written with
     * putEventTimeZone or the same zone.
     */
    public Date getAsEventDate(String key) {
        return getDate(key, Event.getSelectedEventTimeZone());
    }

    public Date getDateForTimezone(String key, TimeZone timeZone) {
        return getDate(key, timeZone);
    }
    protected String getAsUrl(String key) {
        return getAsString(key);
    }

    /**
     * All date getters read the stored string and parse it with the given zone; a date written in
     * one zone and read in another shifts by the difference.
     */
    protected Date getDate(String key, TimeZone timeZone) {
        return SyncDateHelper.getDate(getAsString(key), timeZone);
    }
    //</editor-fold>

    //<editor-fold desc="putters">
    public void put(String key, Boolean value) {
        if (value == null) {
            putNull(key);
        } else {
            _contentValues.put(key, value);
        }
    }

    public void put(String key, Double value) {
        if (value == null) {
            putNull(key);
        } else {
            _contentValues.put(key, value);
        }
    }

    public void put(String key, Integer value) {
        if (value == null) {
            putNull(key);
        } else {
            _contentValues.put(key, value);
        }
    }

    public void put(String key, Long value) {
        if (value == null) {
            putNull(key);
        } else {
            _contentValues.put(key, value);
        }
    }

    public void put(String key, String value) {
        if (value == null) {
            putNull(key);
        } else {
            _contentValues.put(key, value);
        }
    }

    public void putUTC(String key, Date date) {
        put(key, date, DateFormatterConstants.UTC_TZ);
    }

    public void putEventTimeZone(String key, Date date) {
        put(key, date, Event.getSelectedEventTimeZone());
    }

    /**
     * Dates are stored as strings formatted for the given zone, not as epoch values.
     */
    public void put(String key, Date date, TimeZone timeZone) {
        if (date == null) {
            putNull(key);
        } else {
            String dateString = SyncDateHelper.formatForDB(date, timeZone);
            _contentValues.put(key, dateString);
        }
    }

    /**
     * Stores the list's text form, e.g. ["a","b"] becomes "[a, b]", which getAsList later parses
     * as a JSON array.
     */
    public void put(String key, List<String> list) {
        if (list == null) {
            putNull(key);
        } else {
            String obj = Arrays.toString(list.toArray());
            _contentValues.put(key, obj);
        }
    }

    /**
     * Keys not among propertyNames() are ignored, so a null for an undeclared key leaves the map
     * unchanged.
     */
    protected void putNull (String key){
        if(propertyNames().contains(key)) {
            _contentValues.putNull(key);
        }
    }
    //</editor-fold>

    public void copyDateValueFromSyncObject(SyncObject another, String theOriginColumn, String theTargetColumn) {
        if (another == null || theOriginColumn == null || theTargetColumn == null) {
            return;
        }
        Date value = another.getAsUTCDate(theOriginColumn);
        if (value == null) {
            return;
        }
        putUTC(theTargetColumn, value);
    }

    /**
     * Base properties shared by all sync objects, with their types.
     *
     * @return map of property names to types
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertiesAndTypes = new LinkedHashMap<String, Class<?>>();
        propertiesAndTypes.put(ATTRIBUTES.PK, Integer.class);
        propertiesAndTypes.put(ATTRIBUTES.OID, String.class);
        propertiesAndTypes.put(ATTRIBUTES.CREATED_AT, Date.class);
        propertiesAndTypes.put(ATTRIBUTES.UPDATED_AT, Date.class);
        propertiesAndTypes.put(ATTRIBUTES.UPDATED_BY, String.class);
        propertiesAndTypes.put(ATTRIBUTES.LAST_SYNC, Date.class);
        return propertiesAndTypes;
    }

    /**
     * The columns whose strings are kept in UTC, matching the zone used by their accessors above.
     */
    public Set<String> propertyNamesForUTCDateColumns() {
        Set<String> properties = new HashSet<String>();
        properties.add(ATTRIBUTES.CREATED_AT);
        properties.add(ATTRIBUTES.UPDATED_AT);
        properties.add(ATTRIBUTES.LAST_SYNC);
        return properties;
    }

    public List<Asset> assetsOfType(String assetType) {
        // Assets are tied to a record by this object's table name and oid.
        String tableName = EntityMetadata.tableNameForClass(getClass());
        String criteria = String.format("%s LIKE ? and %s =? and %s LIKE ?",
                                "entity_table_name",
                                "entity_record_oid",
                                "asset_type"
                                );
        // COLLATE NOCASE allows sqlite to sort strings in a case-insensitive manner. Simplifies our code.
        if(assetType.equals("DOCUMENT")) {
            criteria = criteria.concat(String.format(" ORDER BY %s COLLATE NOCASE ASC", "caption"));
        }

        // Example: assetType "IMAGE_DETAIL" binds "%IMAGE_DETAIL%", so the LIKE matches any
        // asset_type that contains that text.
        String[] criteriaArgs = new String[]{tableName,
                                       getOid(),
                    "%" + assetType + "%"}; //NOTE: its critical to encapsulate with '%' for like
        return findByCriteria(Asset.class, criteria, criteriaArgs);
    }

    public Asset firstAssetOfType(String assetType) {
        // The same match as assetsOfType, with limit 1 and no ordering; String.valueOf turns a
        // null table name or oid into the text "null".
        String criteria = " entity_table_name LIKE ? and entity_record_oid = ? and asset_type LIKE ?\t";
        return findFirstByCriteria(Asset.class, criteria,
                String.valueOf(EntityMetadata.tableNameForClass(getClass())),
                String.valueOf(getOid()),
                "%" + assetType + "%");
    }

    public Asset imageMainAsset() {
        return firstAssetOfType("IMAGE_MAIN");
    }

    public List<Asset> imageDetailAssets() { return assetsOfType("IMAGE_DETAIL"); }

    public List<Asset> documentAssets() {
        return assetsOfType("DOCUMENT");
    }

    /**
     * These columns differ between copies of one record, such as local keys and sync timestamps,
     * so sameAs skips them; oid is still compared.
     */
    protected boolean isIgnorableColumn(String columnName) {
        return TextUtils.equals(columnName, ATTRIBUTES.PK) ||
                TextUtils.equals(columnName, ATTRIBUTES.CREATED_AT) ||
                TextUtils.equals(columnName, ATTRIBUTES.UPDATED_AT) ||
                TextUtils.equals(columnName, ATTRIBUTES.UPDATED_BY) ||
                TextUtils.equals(columnName, ATTRIBUTES.LAST_SYNC);
    }

    /**
     * Compares every declared property except the ignorable ones; Boolean-typed columns go through
     * getAsBoolean and all others are compared as strings.
     */
    public boolean sameAs(SyncObject anotherSyncObject) {
        // First checking normal stuff first

        if (anotherSyncObject == null) {
            return false;
        }

        if (anotherSyncObject == this) {
            return true;
        }

        for (String columnName : propertyNames()) {
            if(isIgnorableColumn(columnName)){
                continue;
            }
            // Booleans use getAsBoolean so that stored forms like "1" and "t" read the same.
            if(propertyType(columnName).equals(Boolean.class)){
                boolean thisValue = getAsBoolean(columnName);
                if(anotherSyncObject.getAsBoolean(columnName) != thisValue){
                    return false;
                }
            }else{
                String thisValue = getAsString(columnName);
                String thatValue = anotherSyncObject.getAsString(columnName);

                // In case either value is NULL
                if ((thisValue == null && thatValue != null) || (thisValue != null && thatValue == null)) {
                    return false;
                }

                // Checking values comparison... (Please note that NULL is a valid value in the database so both values can be NULL for both valid objects that we are comparing)
                if ((thisValue != null & thatValue != null) && thatValue.compareTo(thisValue) != 0) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * hasChanged - checks if a SyncObject has changed compared to the stored record with the same oid.
     *
     * @return true if the object has changed, otherwise false
     */
    public boolean hasChanged() {
        SyncObject otherSyncObject = findFirstByOid(getClass(), this.getOid());

        if (otherSyncObject == null || !sameAs(otherSyncObject)) {
            return true;
        }
        return false;
    }

    //<editor-fold desc="Parcelable and restoring">
    public void writeToParcel(Parcel out, final int observed) {
        out.writeParcelable(_contentValues, 0);
    }

    protected String getFormattedValue(String propertyName) {
        return String.format("%s : %s", propertyName, get(propertyName));
    }

    /**
     * Joins "name : value" pairs with commas, e.g. ("oid","pk") gives "oid : abc, pk : 5".
     */
    protected String getFormattedValues(String... propertyNames) {
        final StringBuilder s = new StringBuilder();
        for (String property : propertyNames) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(getFormattedValue(property));
        }
        return s.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getOid() == null) ? 0 : getOid().hashCode());
        result = prime * result + ((_dbContextType == null) ? 0 : _dbContextType.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (getOid() == null) {
            return false;
        } else {
            final SyncObject other = (SyncObject) obj;
            if (!getOid().equals(other.getOid()) || _dbContextType != other._dbContextType) {
                return false;
            }
        }
        return true;
    }

    /**
     * A helper method that turns an array of {@link Parcelable} objects to a regular list or other generic used object.
     *
     * @param restoredEntities - the {@link Parcelable} array received from extras (as parcelable objects)
     * @return a restored list of the desired regular objects
     */
    public static <T> List<T> restoreObjectFromParcelableArray(Parcelable[] restoredEntities, Class<T> clazz) {
        final List<T> sessions = new ArrayList<T>(restoredEntities.length);

        for (Parcelable restoredEntity : restoredEntities) {
            if (clazz.isInstance(restoredEntity)) {
                sessions.add((T) restoredEntity);
            }
        }
        return sessions;
    }
    //</editor-fold>

    public interface ATTRIBUTES {
        public static final String OID = "oid";
        public static final String PK = "pk";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String UPDATED_BY = "updated_by";
        public static final String LAST_SYNC = "last_sync";
    }
}
