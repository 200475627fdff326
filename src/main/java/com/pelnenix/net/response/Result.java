/*
 * Wraps a parsed JSON response body that is either an object or an array. fromContent picks the
 * array parser when the body starts with "[" and the object parser otherwise. It returns null for
 * empty bodies or HTML content types, and wraps parse failures in ResultException. Exactly one of
 * json and array is set, with isArray recording which, and hashCode, equals, toString and
 * getObject dispatch on that flag.
 */
package com.pelnenix.net.response;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

public class Result {
    private final JSONObject json;
    private final JSONArray array;
    private final boolean isArray;

    public static Result fromContent(String result, String contentType) throws ResultException {
        if(TextUtils.isEmpty(result)) {
            return null;
        }

        // An HTML content type yields null before any parsing is tried, whatever the body holds.
        if(contentType != null && contentType.contains("text/html")) {
            return null;
        }

        try {
            // Only a "[" in the first character selects the array branch; a body with leading
            // whitespace before "[" goes to JSONObject instead.
            if(result.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(result);
                return new Result(jsonArray);
            } else {
                JSONObject jsonObject = new JSONObject(result);
                return new Result(jsonObject);
            }
        } catch(Exception e) {
            throw new ResultException(e);
        }
    }

    private Result(JSONObject json) {
        if(json == null) {
            throw new IllegalArgumentException("json object cannot be null");
        }

        this.isArray = false;
        this.json = json;
        this.array = null;
    }

    private Result(JSONArray array) {
        if(array == null) {
            throw new IllegalArgumentException("json object cannot be null");
        }

        this.isArray = true;
        this.json = null;
        this.array = array;
    }

    @Override
    public int hashCode() {
        if(isArray) {
            return array.hashCode();
        } else {
            return json.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares the wrapped JSON value itself with o, not with another Result's contents.
        if(isArray) {
            return array.equals(o);
        } else {
            return json.equals(o);
        }
    }

    @Override
    public String toString() {
        try {
            if(isArray) {
                // Pretty-prints with an indent of two spaces per level.
                return JSONArrayInstrumentation.toString(array, 2);
            }
            else {
                return JSONObjectInstrumentation.toString(json, 2);
            }
        } catch (Exception e) {
            return JSONObjectInstrumentation.toString(json);
        }
    }

    public Object getObject() {
        // Callers receive either a JSONArray or a JSONObject and must check the type themselves.
        return array != null ? array : json;
    }
}
