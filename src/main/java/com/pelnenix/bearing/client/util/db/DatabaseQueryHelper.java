package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;

/**
 * Helper class for performing run of the mill db tasks..not to be confused with StorageManager which is responsible
 * for providing instances.
 */
@Deprecated
public class DatabaseQueryHelper {

    public static final String TAG = "DatabaseQueryHelper";


///  query helpers

    /**
     * Perform a run on the event db and return the results as a ContentValues list
     */
    public List<ContentValues> resultsForQuery(String sql) {
        return resultsForQuery(sql, DBContextType.EVENT);
    }

    /**
     * Perform a run on the specified db and return the results as a ContentValues list
     */
    public List<ContentValues> resultsForQuery(String sql, DBContextType dbContextType) {
        return resultsForQuery(sql, null, dbContextType);
    }


    /**
     * Perform a run on the specified db and return the results as a ContentValues list
     */
    public List<ContentValues> resultsForQuery(String sql, String[] selectionArgs, DBContextType dbContextType) {
        return resultsForQuery(sql, selectionArgs, dbContextType, -1);
    }

    /**
     * Perform a run on the specified db and return the results as a ContentValues list
     */
    public List<ContentValues> resultsForQuery(String sql, String[] selectionArgs, DBContextType dbContextType, int limit) {
        ArrayList<ContentValues> resultList = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Null comes back when no database holder exists for the context. The result is then
            // an empty list, the same as a query with no rows.
            if ((cursor = cursorForRawQuery(sql, selectionArgs, dbContextType)) != null) {
                // A negative limit means no cap. The size check comes before moveToNext so the
                // cursor does not move past the last row that is kept.
                while ((limit < 0 || resultList.size() < limit) && cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    cursorRowToContentValues(cursor, contentValues);

                    // Rows that produce no values are skipped. cursorRowToContentValues leaves the
                    // map empty when the cursor is closed or has no rows.
                    if (contentValues.size() > 0) {
                        resultList.add(contentValues);
                    }
                }
            }
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "resultsForQuery: ", e.getLocalizedMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }


    /**
     * database helpers
     */
    public Cursor cursorForQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit, DBContextType dbContextType) throws DatabaseException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (sqLiteDatabaseHolder != null) {
                // The holder is checked as a plain Object because SQLiteDatabaseHolder is not
                // declared as an android SQLiteDatabase. Only a real android database goes through
                // the New Relic instrumented call; any other holder is called directly.
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    // The argument after groupBy (having) is passed as null. orderBy and limit take
                    // the positions after it.
                    return sqLiteDatabaseHolder.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
                } else {
                    return SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
                }
            } // end if()
        } catch (SQLiteException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch
        // Null means no database holder was available. Query errors are thrown as
        // DatabaseException instead.
        return null;
    }

    /**
     * Get a Cursor back for the given query on a certain db. Clients must close the cursor once they are done with it!
     */
    public Cursor cursorForRawQuery(String sql, String[] selectionArgs, DBContextType dbContextType) {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.rawQuery(sql, selectionArgs);
                } else {
                    return SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) sqLiteDatabaseHolder, sql, selectionArgs);
                }
            } // end if()
        } catch (SQLiteException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch
        // Null means no database holder was available. The caller must check for null before using
        // the cursor.
        return null;
    }

    /**
     * Get a Cursor back for the given query on the event db. Clients must close the cursor once they are done with it!
     */
    public Cursor cursorForRawQuery(String sql) {
        return cursorForRawQuery(sql, null, DBContextType.EVENT);
    }

    /**
     * Get a Cursor back for the given query on the specified db. Clients must close the cursor once they are done with it!
     */
    public Cursor cursorForRawQuery(String sql, DBContextType dbContextType) {
        return cursorForRawQuery(sql, null, dbContextType);
    }

    /**
     * Get a Cursor back for the given query on the event db. Clients must close the cursor once they are done with it!
     */
    public Cursor cursorForRawQuery(String sql, String[] selectionArgs) {
        return cursorForRawQuery(sql, selectionArgs, DBContextType.EVENT);
    }

    /**
     * Get a QueryJSONArray back for the given query on the event db.
     */
    public QueryJSONArray jsonResultsForQuery(String sql) {
        return jsonResultsForQuery(sql, DBContextType.EVENT);
    }

    /**
     * Get a QueryJSONArray back for the given query on the specified db.
     */
    public QueryJSONArray jsonResultsForQuery(String sql, DBContextType dbContextType) {
        return new QueryJSONArray(sql, dbContextType);
    }


    /**
     * Returns whether the transaction was successful
     */
    public boolean executeInTransaction(final DBContextType dbContextType, final DBTransaction dbTransaction) {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        // The holder may be null. The transaction receives it as is and decides what success
        // means.
        return dbTransaction.run(sqLiteDatabaseHolder);
    }


    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     */
    public Cursor query(DBContextType dbContextType, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DatabaseException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                } else {
                    return SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                }
            } // end if()
        } catch (android.database.SQLException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch
        return null;
    }


    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     */
    public Cursor query(DBContextType dbContextType, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws DatabaseException {
        return query(dbContextType, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }


    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     */
    public Cursor query(DBContext dbContext, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DatabaseException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                } else {
                    return SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                }
            } // end if()
        } catch (android.database.SQLException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch
        return null;
    }


    public long insertWithOnConflict(DBContextType dbContextType, String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) throws DatabaseException {

        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);

        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
                } else {
                    return SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, nullColumnHack, values, conflictAlgorithm);
                }
            } // end if()
        } catch (SQLiteException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch

        // -1 means no database holder was available, the same value the platform insert uses for
        // failure.
        return -1;
    }


    public long insertOrThrow(DBContextType dbContextType, String table, String nullColumnHack, ContentValues values) throws DatabaseException {

        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);

        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.insertOrThrow(table, nullColumnHack, values);
                } else {
                    return SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, nullColumnHack, values);
                }
            } // end if()
        } catch (net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch

        return -1;
    }


    /**
     * build a proper where clause
     * ex: buildWhereClause("xx_id", 2) becomes "xx_id IN (?,?)"
     */
    private String buildWhereClause(String whereColumn, int numValues) {
        // An empty string is returned for zero values, because "IN ()" is not valid SQL.
        if (numValues == 0)
            return "";

        StringBuilder b = new StringBuilder(whereColumn);
        b.append(" IN (");
        for (int i = 0; i < numValues; i++) {
            b.append("?,");
        }

        // Drops the trailing comma from the last "?," before closing. For 2 values, "xx_id IN
        // (?,?," becomes "xx_id IN (?,?)".
        return b.toString().substring(0, b.toString().length() - 1) + ")";
    }


    /**
     * Deletes all rows of the given table.
     */
    public int deleteAll(DBContextType dbContextType, String table) {
        // A null where clause deletes every row.
        return delete(dbContextType, table, null, (String[]) null);
    }

    /**
     * This handles building the where clause from the column and its values.
     * An empty value list is ignored.
     */
    public void delete(DBContextType dbContextType, String table, String whereColumn, List<String> whereValues) throws DatabaseException {
        // An empty list returns without deleting. Passing it on would produce an empty where
        // clause, which deletes the whole table. A null list throws NullPointerException.
        if (whereValues.isEmpty()) {
            CCLogger.warn(TAG, "delete: ", "called to delete without where filter. ignoring.");
            return;
        }
        // There is one placeholder per value, so the number of bind args always equals the number
        // of "?" in the clause.
        delete(dbContextType, table, buildWhereClause(whereColumn, whereValues.size()), whereValues.toArray(new String[whereValues.size()]));
    }


    /**
     * Convenience method for deleting rows in the database.
     */
    public int delete(DBContextType dbContextType, String table, String whereClause, String[] whereArgs) throws DatabaseException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);

        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.delete(table, whereClause, whereArgs);
                } else {
                    return SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, whereClause, whereArgs);
                }
            } // end if()
        } catch (SQLiteException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch

        // 0 is returned when no database holder was available, which looks the same as no rows
        // matching.
        return 0;
    }


    /**
     * Convenience method for updating rows in the database.
     */
    public int update(DBContextType dbContextType, String table, ContentValues values, String whereClause, String[] whereArgs) throws DatabaseException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);

        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.update(table, values, whereClause, whereArgs);
                } else {
                    return SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, values, whereClause, whereArgs);
                }
            } // end if()
        } catch (SQLiteException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch
        return 0;
    }

    /**
     * Convenience method for updating rows in the database.
     */
    public int update(DBContext dbContext, String table, ContentValues values, String whereClause, String[] whereArgs) throws DatabaseException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);

        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    return sqLiteDatabaseHolder.update(table, values, whereClause, whereArgs);
                } else {
                    return SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, values, whereClause, whereArgs);
                }
            } // end if()
        } catch (SQLiteException | net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch
        return 0;
    }


///  helpers

    /**
     * Run SQL on the event db
     */
    public void execSQL(String sql) {
        execSQL(DBContextType.EVENT, sql);
    }

    /**
     * Run SQL on the specified db
     */
    public void execSQL(DBContextType dbContextType, String sql) throws SQLException {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (sqLiteDatabaseHolder != null) {
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    sqLiteDatabaseHolder.execSQL(sql);
                } else {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) sqLiteDatabaseHolder, sql);
                }
            } // end if()
        } catch (net.sqlcipher.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } // end try/catch

    }


    /**
     * Read the entire content of a cursor row and store it in a ContentValues object.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) throws DatabaseException {
        // A null, closed or empty cursor leaves values untouched and only logs. Callers cannot
        // tell this case apart from a row with no columns.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
            try {
                if (cursor instanceof net.sqlcipher.Cursor) {
                    DatabaseUtils.cursorRowToContentValues(((net.sqlcipher.Cursor) cursor), values);
                } else {
                    android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
                CCLogger.warn(TAG, "cursorRowToContentValues: attempting to load list while cursor is invalid. e=", e.getLocalizedMessage());
                throw new DatabaseException(String.format("%s", e.getLocalizedMessage()), e);
            }
        } else {
            CCLogger.error(TAG, "cursorRowToContentValues: cursor null or invalid. cursor=" + cursor);
        }
    }


    /**
     * Builds an object of the given class from the cursor's current row.
     */
    public static <T extends SyncObject> T buildModelFromCursor(Class<T> clazz, Cursor cursor) {
        return SyncObject.newItem(clazz, cursor);
    }


    // TODO: Can this get moved to a class specific to the Feed plugin?
    public void createFeedItemTable(final String tableName) {
        // The table is always dropped and recreated, so any rows already in it are lost. The table
        // name is concatenated into the SQL, so it must come from code and never from input.
        String sql = "DROP TABLE IF EXISTS " + tableName;
        execSQL(DBContextType.EVENT, sql);
        sql = "CREATE TABLE " + tableName + " (pk INTEGER PRIMARY KEY AUTOINCREMENT, `oid` varchar(255) NOT NULL, `verb` varchar(20) NOT NULL, `published` datetime, `actor` text, `object` text, `target` text, `created_at` datetime, `updated_at` datetime, `updated_by` varchar(255), `last_sync` datetime)";
        execSQL(DBContextType.EVENT, sql);
    }


    public void alterContactsTable() {
        alterTable("contacts", "is_linkedin_connection", "boolean DEFAULT ('f')");
    }

    public void alterAttendeesTable() {
        alterTable("attendees", "ident", "varchar(255)");
    }

    /**
     * This non-standard alterTable logic exists to base the alteration on the installed table definition,
     * rather than relying on the proper revision running on the device
     * @param columnDefinition - Full DDL for the column
     */
    private void alterTable(String tableName, String columnName, String columnDefinition) {
        boolean columnFound = false;
        String sql = "PRAGMA table_info(`" + tableName + "`)";
        Cursor c = null;

        try {
            c = cursorForRawQuery(sql);

            // moveToFirst is false for a missing table or a null cursor. In both cases the column
            // counts as not found and ALTER is tried.
            if (c != null && c.moveToFirst()) {
                do {
                    if (columnName.equals(c.getString(1))) {
                        columnFound = true;
                        break;
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (!columnFound) {
            CCLogger.warn(TAG, "alterTable", "Adding missing column '" + columnName + "' - the event may be out of date and likely needs to be rebuilt.");
            sql = "ALTER TABLE " + tableName + " ADD COLUMN `" + columnName + "` " + columnDefinition;
            execSQL(sql);
        }
    }


    /**
     * Determine if table exist.
     */
    public boolean isTableExists(String tableName, DBContextType dbContextType) {
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        // The name is bound as an argument instead of concatenated. String.valueOf turns null into
        // the string "null".
        List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query, new String[]{String.valueOf(tableName)}, dbContextType);
        // Query errors show up as an empty list, so a failed lookup reports that the table does
        // not exist.
        return results != null && results.size() > 0;
    }

    /**
     * The <code>LIKE</code> clause with a bound parameter and '|' as escape character.
     *
     * Ex: <code>foo LIKE ? ESCAPE '|'</code>
     */
    public static String getBoundedLikeStatement() {
        // Must be paired with getBoundedLikeValue, which escapes using the same '|' character.
        return " LIKE ? ESCAPE '|'";
    }

    /**
     * The value to be bound to the parameter of <code>getBoundedLikeStatement()</code>,
     * escaped and wrapped in <code>%</code> wildcards.
     *
     * @param value The value to be escaped.
     */
    public static String getBoundedLikeValue(String value) {
        // Wraps the value in wildcards after escaping, so it matches as a substring and its own
        // "%" and "_" are matched literally. Example: "50%" becomes "%50|%%".
        return "%" + escapeForLike(value) + "%";
    }

    /**
     * Escape for use in <code>LIKE</code> statement. Pairs well with the use of <code>getBoundedLikeStatement()</code>
     *
     * @return The escaped value.
     */
    private static String escapeForLike(String value) {
        // Order matters: the escape character itself is doubled first, so the "|" added in front
        // of "%" and "_" is not doubled again. Example: "a_b%|" becomes "a|_b|%||".
        return value
                .replace("|", "||")
                .replace("%", "|%")
                .replace("_", "|_");
    }

    /**
     * Provide a consistent android sqlite string to boolean converter.
     */
    public static boolean convertStringToBoolean(String value) {
        // Null and "" are both false.
        if(TextUtils.isEmpty(value)) {
            return false;
        }

        boolean returnValue = false;

        // A single character counts as true only for "1", "t" or "T". Longer strings go through
        // Boolean.parseBoolean, so only "true" in any case is true. "yes" and "0" are false.
        if(value.length() == 1
                        ? (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("t"))
                        : Boolean.parseBoolean(value)) {
            returnValue = true;
        }

        return returnValue;
    }
}
