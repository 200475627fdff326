package com.pelnenix.util;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers.
 */
public class JSONHelper {

    private static final String TAG = JSONHelper.class.getSimpleName();

    private JSONHelper() {
    }

    /**
     * Deep comparison: two objects are equal when they have the same keys and equal values,
     * whatever the order of the keys. Nested objects and arrays are compared the same way (arrays
     * in order); numbers compare by value, so 1 equals 1.0.
     */
    public static boolean jsonEquals(JSONObject lhs, JSONObject rhs) {
        if (lhs == rhs) {
            return true;
        }
        // Equal key counts, plus every lhs key present and equal in rhs, mean the two key sets are
        // the same.
        if (lhs == null || rhs == null || lhs.length() != rhs.length()) {
            return false;
        }
        Iterator<String> keys = lhs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!rhs.has(key) || !valueEquals(lhs.opt(key), rhs.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean jsonEquals(JSONArray lhs, JSONArray rhs) {
        if (lhs.length() != rhs.length()) {
            return false;
        }
        for (int i = 0; i < lhs.length(); i++) {
            if (!valueEquals(lhs.opt(i), rhs.opt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object lhs, Object rhs) {
        if (lhs == null || rhs == null) {
            // Only two nulls are equal here. JSON null is JSONObject.NULL, which is not null, so
            // it goes on to equals.
            return lhs == rhs;
        }
        if (lhs instanceof JSONObject && rhs instanceof JSONObject) {
            return jsonEquals((JSONObject) lhs, (JSONObject) rhs);
        }
        if (lhs instanceof JSONArray && rhs instanceof JSONArray) {
            return jsonEquals((JSONArray) lhs, (JSONArray) rhs);
        }
        if (lhs instanceof Number && rhs instanceof Number) {
            // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0. Longs above
            // 2^53 can round to the same double, e.g. 9007199254740993 and 9007199254740992.
            return Double.compare(((Number) lhs).doubleValue(), ((Number) rhs).doubleValue()) == 0;
        }
        // Mixed types are unequal, e.g. the string "1" and the number 1.
        return lhs.equals(rhs);
    }

    /**
     * One JSON object holding every column of the row; null columns become JSON null.
     */
    public static JSONObject contentValueToJSONObject(ContentValues values) {
        JSONObject json = new JSONObject();
        if (values == null) {
            // A null row gives an empty object, never null.
            return json;
        }
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            try {
                Object value = entry.getValue();
                // JSONObject.put with null removes the key, so JSONObject.NULL is used to keep a
                // null column in the output.
                json.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                // A value JSON cannot hold, such as a non-finite double, skips only that column.
                // The other columns are still written.
                CCLogger.warn(TAG, "contentValueToJSONObject", "skipping column " + entry.getKey() + ": " + e.getMessage());
            }
        }
        return json;
    }
}
