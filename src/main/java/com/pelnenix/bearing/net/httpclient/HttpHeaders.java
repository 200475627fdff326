package com.pelnenix.bearing.net.httpclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers: names matched without regard to case, each with its list of values.
 */
public class HttpHeaders extends TreeMap<String, List<String>> {

    /** The release the app sends in its "PelneNix-Release" header. */
    public static final String PELNENIX_RELEASE_VALUE = "1";

    public HttpHeaders() {
        // Names compare without case, so get("content-type") finds "Content-Type".
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** The first value of the header, or null. */
    public String getFirst(String name) {
        List<String> values = get(name);
        // Null both when the header is absent and when its list is empty.
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /** Replaces the header's values with this one. */
    public void set(String name, String value) {
        List<String> values = new ArrayList<>(1);
        values.add(value);
        put(name, values);
    }

    /** Sets each header of the map. */
    public void setAll(Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // A TreeMap with this comparator throws on a null key, so such entries are
                // skipped.
                if (entry.getKey() != null) {
                    set(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
