package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.sync.ContentValuesRecycler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fasterxml.jackson.core.JsonToken.END_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.END_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

/**
 * Reads a json string and saves any objects found in the
 * json to the event database.
 *
 * Adds a 'updated_by' column to each row, with a value of 'S' to indicate that
 * the record was downloaded during sync
 *
 */
public class StreamingJsonDeserializer {
    private static final String TAG = StreamingJsonDeserializer.class.getSimpleName();
    private JsonFactory jfactory;
    private List<String> columns;
    protected long affectedRows;
    protected Exception exception;
    String tableName;
    private DatabaseQueryHelper databaseQueryHelper;
    private ContentValuesRecycler recycler;

    public StreamingJsonDeserializer(String tableName) {
        jfactory = new JsonFactory();
        this.tableName = tableName;
        initWithDatabaseTable(tableName);
    }

    public StreamingJsonDeserializer() {
        jfactory = new JsonFactory();
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        if (databaseQueryHelper == null) {
            databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        }
        return databaseQueryHelper;
    }

    public ContentValuesRecycler getContentValuesRecycler() {
        if (recycler == null) {
            recycler = new ContentValuesRecycler();
        }
        return recycler;
    }

    /**
     * @param tableName the table name in the target database
     */
    public void initWithDatabaseTable(String tableName) {
        this.tableName = tableName;
        columns = columnsForTable(tableName);
    }

    /**
     * The result is cached in columns, so a table's schema is read once per deserializer.
     */
    @SuppressWarnings("ConstantConditions")
    List<String> columnsForTable(String tableName) {
        if (tableName == null) {
            return emptyList();
        }
        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = null;
        try {
            // No rows are needed, only the column names; a missing table or a DB error gives an
            // empty list, and then buildObject stores only the ignored columns.
            cursor = databaseQueryHelper.cursorForRawQuery(String.format("SELECT * FROM %s LIMIT 1", tableName));
            if (cursor == null) {
                return emptyList();
            } else {
                // The list is fixed-size and is only used for contains() lookups.
                return asList(cursor.getColumnNames());
            }
        } catch (DatabaseException e) {
            return emptyList();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    protected List<String> oidsAffected(String json) {
        JsonParser jsonParser = null;
        List<String> result = null;
        try {
            jsonParser = jfactory.createParser(json);
            if (jsonParser.nextToken() == START_ARRAY) {
                // Iterate over the tokens until the end of the array
                while (jsonParser.nextToken() != END_ARRAY) {
                    // Read in json, build the row values, and collect its oid
                    if (jsonParser.getCurrentToken() == START_OBJECT) {
                        // This moves past the wrapper's field name, so buildObject's first read
                        // gets the inner object.
                        jsonParser.nextToken();
                        ContentValues objectValues = buildObject(jsonParser, "oid");
                        if(objectValues != null) {
                            if (result == null) {
                                result = new ArrayList<>();
                            }
                            result.add(objectValues.getAsString("oid"));
                            getContentValuesRecycler().recycle(objectValues);
                        }
                    }
                    // This consumes the wrapper's END_OBJECT before the loop reads the next token.
                    jsonParser.nextToken();
                }
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "oidsAffected: ", "encountered error " + e.getMessage());
        } finally {
            if(jsonParser != null) {
                try {
                    jsonParser.close();
                } catch (IOException ignore) { }
            }
        }
        // When the input is not a json array or cannot be parsed, this returns an empty list, so
        // getExistingOids then builds an empty where clause.
        return result !=  null ? result: emptyList();
    }

    public long deserializeAndSaveObjects(String json) throws SyncException, DatabaseException {
       // The oid-to-pk map is built by a separate full parse of the same json before any row is
       // written, so a replaced row keeps its existing pk.
       Map<String, String> oidPkMap = getExistingOids(json);
        affectedRows = 0;
        JsonParser jsonParser = null;
        try {
            jsonParser = jfactory.createParser(json);

            if (jsonParser.nextToken() == START_ARRAY) {
                // Iterate over the starting array, saving the objects in batched transactions
                while (jsonParser.getCurrentToken() != END_ARRAY) {
                    ObjectDBTransaction transaction = new ObjectDBTransaction(jsonParser, oidPkMap);
                    boolean success = getDatabaseQueryHelper()
                            .executeInTransaction(DBContextType.EVENT, transaction);
                    // A failed transaction stops the sync when it failed with a SyncException or
                    // an IOException; a parse failure ends the loop.
                    if (!success && exception instanceof SyncException) {
                        throw (SyncException) exception;
                    }
                    if (!success && exception instanceof IOException) {
                        throw (IOException) exception;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonParser != null) {
                try {
                    jsonParser.close();
                } catch (IOException ignore) {
                }
            }
        }
        return affectedRows;
    }


    private Map<String, String> getExistingOids(String json) {
        // get oids
        Map<String, String> result = null;
        List<String> oidsAffected = oidsAffected(json);
        String where = buildWhereClause(oidsAffected.size());
        Cursor cursor = null;
        // SQLite limits the number of '?' bind arguments in one statement, so large oid sets are
        // looked up 500 at a time; for 1,203 oids this runs ceil(1203/500) = 3 queries covering
        // [0,500), [500,1000) and [1000,1203).
        if (oidsAffected.size() > 500) {
            String[] oids = oidsAffected.toArray(new String[oidsAffected.size()]);
            int loopCount = (int) Math.ceil(oidsAffected.size()/500f);
            int startRange = 0;
            int stopRange = 500;
            where = buildWhereClause(stopRange);
            for (int i = 0; i < loopCount; i++) {
                // Only the last chunk is shorter than 500; clamping stopRange keeps copyOfRange
                // inside the array, so 1,203 oids give a final range of 1000..1203.
                if (stopRange > oidsAffected.size()) {
                    stopRange = oidsAffected.size();
                }
                try {
                    cursor = getDatabaseQueryHelper()
                            .cursorForQuery(tableName, new String[]{"oid", "pk"}, where,
                                    Arrays.copyOfRange(oids, startRange, stopRange), null, null, null,
                                    DBContextType.EVENT);
                    if (cursor == null) {
                        return Collections.emptyMap();
                    }
                    while (cursor.moveToNext()) {
                        if (result == null) {
                            result = new HashMap<>();
                        }
                        String pk = cursor.getString(cursor.getColumnIndex("pk"));
                        String oid = cursor.getString(cursor.getColumnIndex("oid"));
                        result.put(oid, pk);
                    }
                    startRange+=500;
                    stopRange+=500;
                } catch (DatabaseException e) {
                    // A failed query drops every mapping read so far, and each later chunk starts
                    // again from an empty map, so rows are then saved without a matched pk.
                    if(result != null) {
                        result.clear();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }

        } else {
            try {
                cursor = getDatabaseQueryHelper()
                        .cursorForQuery(tableName, new String[]{"oid", "pk"}, where,
                                oidsAffected.toArray(new String[oidsAffected.size()]), null, null, null,
                                DBContextType.EVENT);
                if (cursor == null) {
                    return Collections.emptyMap();
                }
                while (cursor.moveToNext()) {
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    String pk = cursor.getString(cursor.getColumnIndex("pk"));
                    String oid = cursor.getString(cursor.getColumnIndex("oid"));
                    result.put(oid, pk);
                }
            } catch (DatabaseException e) {
                if(result != null) {
                   result.clear();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result != null ? result : Collections.<String, String>emptyMap();
    }

    /** Builds a 'where' clause for an oid IN query with the specified amount of desired '?' tokens.
     *
     *  For example, if the arrayLength param is 5, this will return:
     *  "oid IN (?,?,?,?,?)".
     *
     *  The final values can then be passed into the SQLiteDatabase query() method
     *  for the selectionArgs argument and automatically replaced for the '?' place holders.
     *
     * @param arrayLength the number of '?' place holders to add
     * @return the oid in where clause, or an empty string if arrayLength is 0
     */
    String buildWhereClause(int arrayLength) {
        if (arrayLength == 0) {
            return "";
        }
        StringBuilder whereBuilder = new StringBuilder("oid IN (");
        for (int i = 0; i < arrayLength; i++) {
            whereBuilder.append("?,");
        }
        String commaSeparatedIds = whereBuilder.toString();
        // This removes the trailing comma, so 3 gives "oid IN (?,?,?)".
        String index_string = commaSeparatedIds.substring(0, commaSeparatedIds.length() - 1) + ")";
        return index_string;
    }

    /** Checks the supplied class name against the table name to make sure
     * the results match.
     *
     * @param className the class name found in the json
     * @throws SyncException if the table name doesn't match the expected class name
     */
    protected void tableNameMatches(String className) throws SyncException {
        // check to make sure this matches expected table name.
        className = StringUtility.toCamelCase(className, false);
        String entityTableName = EntityMetadata.tableNameForClassName(className);
        // With a null tableName the check is skipped, and any class is accepted.
        if (tableName != null && !entityTableName.equals(tableName)) {
            // throw exception
            throw new SyncException(String.format("unexpected table name %s found where %s was expected.  Class name: %s",
                    entityTableName, tableName, className));
        }
    }

    private void insertMatchingPk(Map<String, String> oidPkMap, ContentValues values) {
        if(oidPkMap.containsKey(values.getAsString("oid"))) {
            values.put("pk", oidPkMap.get(values.getAsString("oid")));
        }
    }

    public long saveObject(ContentValues valueToSave) {
        return getDatabaseQueryHelper().insertWithOnConflict(DBContextType.EVENT, tableName, null,
                valueToSave, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /** Builds the row values of the next json object. Only fields matching the table's
     * columns are kept; nested arrays and objects are skipped.
     *
     * @param jParser the parser used to parse the incoming json
     * @param ignoreColumns columns that are always read as strings, even if not in the table
     * @return the values read from the json, or null if no object could be read
     */
    private ContentValues buildObject(JsonParser jParser, String... ignoreColumns) throws IOException {
        // Null means that initWithDatabaseTable has not been called, which happens with the no-arg
        // constructor.
        if (columns == null) {
            return null;
        }
        ContentValues nextObject = null;
        // Next the object then the first name
        if (jParser.nextToken() == START_OBJECT) {
            // The values come from the recycler; callers must hand them back with recycle() once
            // they are done.
            ContentValues object = getContentValuesRecycler().obtain();
            nextObject = object;
            List<String> ignoredColumns = ignoreColumns != null ? Arrays.asList(ignoreColumns): null;
            // Iterate over the fields of the object until the end
            while (jParser.nextToken() != END_OBJECT) {
                JsonToken token = jParser.getCurrentToken();
                // If you find a fieldname use the setter for that field name
                if (token == FIELD_NAME) {
                    // Get Fieldname
                    String fieldName = jParser.getCurrentName();
                    String value;
                    // Columns named here, such as "oid", are always read as text even if they are
                    // not in the table, because the pk lookup needs the oid.
                    if (ignoredColumns != null && ignoredColumns.contains(fieldName)) {
                        jParser.nextToken();
                        value = jParser.getValueAsString();
                        nextObject.put(fieldName, value);
                    } else if (columns.contains(fieldName)) {
                        // Set Value
                        jParser.nextToken();
                        if (jParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            nextObject.putNull(fieldName);
                        } else if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                            value = jParser.getValueAsString();
                            nextObject.put(fieldName, value);
                        } else if (jParser.getCurrentToken() == JsonToken.VALUE_FALSE
                                || jParser.getCurrentToken() == JsonToken.VALUE_TRUE) {
                             boolean boolValue = jParser.getValueAsBoolean();
                            nextObject.put(fieldName, boolValue);
                        } else if (jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                            // getValueAsInt truncates integers that are outside the int range.
                            int intVal = jParser.getValueAsInt();
                            nextObject.put(fieldName, intVal);
                        } else if (jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                            double doubleVal = jParser.getValueAsDouble();
                            nextObject.put(fieldName, doubleVal);
                        }
                    }
                } else if (token == START_ARRAY || token == START_OBJECT) {
                    // skip any fields that we don't recognize (i.e. arrays and other objects)
                    // This skip stops at the matching end token, including nested arrays and objects.
                    jParser.skipChildren();
                }
            }
        }
        else {
            CCLogger.warn(TAG, "buildObject: ", "unexpected location = " + jParser.getCurrentToken());
        }

        return nextObject;
    }

    class ObjectDBTransaction extends DBTransaction {

        JsonParser jParser;
        Map<String, String> oidPkMap;
        boolean hasVerifiedTableName = false;

        ObjectDBTransaction(JsonParser jParser, Map<String, String> oidPkMap) {
            this.jParser = jParser;
            this.oidPkMap = oidPkMap;
            // This clears the error left by the previous batch, so the check after
            // executeInTransaction sees only this batch's result.
            exception = null;
        }

        @Override
        public boolean runWithDb(SQLiteDatabaseHolder db) {
            try {
                int batchSize = 200;
                // The 200-row limit keeps each transaction short, and the check on rowCount comes
                // first so a full batch never reads the next token.
                for (int rowCount = 0; rowCount < batchSize && jParser.nextToken() != END_ARRAY; rowCount++) {
                    // Read in json, build the row values, and save them
                    if (jParser.getCurrentToken() == START_OBJECT) {
                        // This moves onto the wrapper's single field name, which is taken as the
                        // entity's class name, and buildObject then reads the inner object.
                        jParser.nextToken();
                        // Only the first object of each transaction is checked against the table,
                        // because a new transaction object is created for every batch.
                        if (!hasVerifiedTableName) {
                            // check to make sure this matches expected table name.
                            String className = jParser.getCurrentName();
                            tableNameMatches(className);
                            hasVerifiedTableName = true;
                        }
                        ContentValues values = buildObject(jParser, "oid");
                        if (values == null) { // this really shouldn't happen but just in case
                            continue;
                        }

                        // If the oid is already stored, its pk is reused so that CONFLICT_REPLACE
                        // overwrites that row and does not add a new one.
                        insertMatchingPk(oidPkMap, values);
                        values.put("updated_by", "S");
                        long rowId = saveObject(values);
                        // A row counts as affected only when the insert returns a positive row id.
                        if (rowId > 0) {
                            affectedRows++;
                        }
                        getContentValuesRecycler().recycle(values);
                    }
                    // This steps past the wrapper object's END_OBJECT so that the loop's next read
                    // lands on the next array element.
                    jParser.nextToken();
                }
            }
            catch (IOException | SyncException e){
                e.printStackTrace();
                exception = e;
                return false;
            }
            return true;
        }

    }
}
