/*
 * Presents the rows of a raw SQL query as a JSONArray without copying them. length comes from the
 * cursor's row count, and each optJSONObject call builds a fresh JSONObject from the requested
 * row. Only these two overrides read the cursor; the inherited array underneath stays empty. The
 * cursor stays open until close is called.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseIntArray;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryJSONArray extends JSONArray {
    private static final String TAG = QueryJSONArray.class.getSimpleName();
    /**
     * Identity map from index to row. Any index outside 0 to count-1 gets the -1 default and so
     * yields null.
     */
    private final SparseIntArray mappedIndexes = new SparseIntArray();
    private Cursor cursor;

    public QueryJSONArray(String sql, com.pelnenix.bearing.client.annotation.DBContext.DBContextType contextType) {
        cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, contextType);
        if (cursor == null) {
            return;
        }
        for (int i=0; i<cursor.getCount(); i++) {
            mappedIndexes.put(i, i);
        }
    }

    @Override
    public JSONObject optJSONObject(int index) {
        if (cursor == null) {
            return null;
        }

        int mappedIndex = mappedIndexes.get(index, -1);
        if (mappedIndex == -1) {
            return null;
        }
        // Moves the single shared cursor, so each object is built from whatever row was last
        // selected.
        cursor.moveToPosition(mappedIndex);
        ContentValues contentValues = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Object> entrySet : contentValues.valueSet()) {
            try {
                // Values that JSONObject rejects, such as non-finite doubles, are silently dropped
                // from the row object.
                obj.put(entrySet.getKey(), entrySet.getValue());
            } catch (JSONException e) {
                // no op
            }
        }
        return obj;
    }

    @Override
    public int length() {
        return mappedIndexes.size();
    }

    /**
     * Nulls the cursor so later optJSONObject calls return null; calling close twice does nothing
     * more.
     */
    public void close() {
        if (cursor != null) {
            cursor.deactivate();
            cursor.close();
        }
        cursor = null;
    }
}
