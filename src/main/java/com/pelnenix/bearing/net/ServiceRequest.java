/*
 * Posts a table-and-method call with JSON parameters to a resource's URL through the shared HTTP
 * client and turns the answer's "data" array of arrays into Object[] rows. Each OK response is
 * kept in one map shared by all instances, keyed on URL, table, method and parameters. execute
 * itself never reads that map, so a caller that wants a kept answer asks getCachedResponse first.
 */
package com.pelnenix.bearing.net;

import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a method of a server {@link Resource} with named parameters. The server answers
 * {"data": [[...], ...]}; successful answers are kept, so the same call is answered from memory.
 */
public class ServiceRequest {

    /**
     * Shared across instances and threads; every read and write locks on the map itself, because
     * HashMap is not thread-safe.
     */
    private static final Map<String, ServiceResponse> responseCache = new HashMap<>();

    private final Resource resource;
    private final String table;
    private final String method;
    private final JSONObject params = new JSONObject();

    public ServiceRequest(Resource resource, String table, String method) {
        this.resource = resource;
        this.table = table;
        this.method = method;
    }

    public void setParam(String name, Object value) {
        try {
            params.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * The parameters' JSON text is part of the key, so a setParam after execute makes
     * getCachedResponse look up a different entry.
     */
    private String cacheKey() {
        return resource.getUrl() + "|" + table + "|" + method + "|" + params;
    }

    /** The answer kept from an earlier identical call, or null. */
    public ServiceResponse getCachedResponse() {
        synchronized (responseCache) {
            return responseCache.get(cacheKey());
        }
    }

    /** Sends the call and waits for its answer. */
    public ServiceResponse execute() {
        // Offline answers return before any request and are not kept.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return new ServiceResponse(AppStatus.OFFLINE, null);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("table", table);
            body.put("method", method);
            body.put("params", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        HttpResult result = CompassHttpClient.getInstance().post(resource.getUrl(), body, (JSONObject) null).waitForResponse();
        if (result instanceof ErrorHttpResult) {
            return new ServiceResponse(AppStatus.NETWORK_ERROR, null);
        }
        // The cast holds because HttpResult permits only JsonHttpResult and ErrorHttpResult, and
        // ErrorHttpResult was handled above.
        JSONObject json = ((JsonHttpResult) result).json;
        // A null body, such as a 204's, or a missing or non-array "data" counts as a server error.
        JSONArray rows = json != null ? json.optJSONArray("data") : null;
        if (rows == null) {
            return new ServiceResponse(AppStatus.SERVER_ERROR, null);
        }
        Object[] data = new Object[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            // A row that is not an array becomes an empty row instead of failing: {"data":
            // [[1,"a"], 5]} gives [[1,"a"], []].
            Object[] values = new Object[row != null ? row.length() : 0];
            for (int j = 0; j < values.length; j++) {
                values[j] = row.opt(j);
            }
            data[i] = values;
        }
        ServiceResponse response = new ServiceResponse(AppStatus.OK, data);
        // Only OK responses reach the map, so a failed call is sent again next time.
        synchronized (responseCache) {
            responseCache.put(cacheKey(), response);
        }
        return response;
    }
}
