/*
 * Holds an error's code and message as SyncObject values under the keys "code" and "message". The
 * getters and setters read and write those keys, and toString shows both.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An error the server sends in place of sync results ({"rest_error": {"code": ..., "message": ...}}),
 * as the JSON deserializer builds it; it is never stored.
 */
public class RestError extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        // code is typed as Integer, so its getter reads it with getAsInteger instead of as a
        // string.
        propertyNamesAndTypes.put("code", Integer.class);
        propertyNamesAndTypes.put("message", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public Integer getCode() {
        return getAsInteger("code");
    }

    public void setCode(Integer code) {
        put("code", code);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    @Override
    public String toString() {
        // String concatenation prints "null" for a code or message that is null.
        return "RestError{code=" + getCode() + ", message=" + getMessage() + "}";
    }
}
