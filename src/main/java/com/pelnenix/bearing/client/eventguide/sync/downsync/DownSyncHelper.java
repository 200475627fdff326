/*
 * Downloads sync data from the server. It builds per-table or row-count URLs from a stored
 * down-sync basis date, fetches them synchronously, and turns the JSON into model objects.
 * lastDownSync is read from the "lastDownSyncUTC" event setting at construction and again by
 * resetDownSyncRowCounts, and the internal callers build their URLs from it. Every fetch goes
 * through fetchObjectsFromUrl, which also records each successful response's Date header. When the
 * row-count request yields no list, the same URL is fetched again and read for a full-database
 * download URL.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownSyncHelper extends AbstractSyncHelper {
    public static final String TAG = DownSyncHelper.class.getSimpleName();

    /**
     * resetDownSyncRowCounts sets this to null, and it stays null when the server returns no list;
     * in that case databaseDownloadUrl is fetched instead, and totalSyncRowCount treats null as
     * zero.
     */
    private List<SyncObject> syncRowCounts = new ArrayList<>();
    /**
     * Set only by resetDownSyncRowCounts, and only when no row-count list came back; otherwise, or
     * when the lookup fails, it is null.
     */
    private String databaseDownloadUrl = null;

    /**
     * When this is null, the URL builder returns null, so no row-count or fallback deletion
     * request is made.
     */
    private Date lastDownSync;

    public DownSyncHelper() {
        super();
        resetLastDownSyncDate();
    }

    public List<SyncObject> getSyncRowCounts() {
        return syncRowCounts;
    }

    public String getDatabaseDownloadUrl() {
        return databaseDownloadUrl;
    }

    /**
     * Matches the header name case-insensitively, so "Date" and "DATE" both count, and parses the
     * first value of the first match; null headers or no Date header give null.
     */
    protected Date getDateFromHeaders(HttpHeaders headers) {
        if (headers == null) {
            return null;
        }
        String dateFromHeaders = null;
        for (String key : headers.keySet()) {
            if (!"date".equals(key.toLowerCase(Locale.US))) {
                continue;
            }

            dateFromHeaders = headers.getFirst(key);
            break;
        }

        Date date = null;
        if (dateFromHeaders != null) {
            date = DateUtility.stringToDate(dateFromHeaders);
        }
        return date;
    }

    /**
     * A null or empty url returns null without making a request. A HubError throws SyncException
     * before the Date header is read, so failed calls leave the last response date unchanged. A
     * missing result or body still records the date and returns null.
     */
    protected Object fetchObjectsFromUrl(String url) throws SyncException {
        if (TextUtils.isEmpty(url)) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: ", "url null while attempting to fetch objects");
            return null;
        }

        CompassHttpResult compassHttpResult = CompassHttpClient.getInstance().synchronousGet(url);
        Object returnValue = null;
        Result result = compassHttpResult.getResult();
        HubError error = compassHttpResult.getError();

        // an error from the server aborts the sync; otherwise the results are returned to the caller
        if (error != null) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: failed with error=" + error.getHubErrorMessage() + " statusCode=" + error.getStatusCode());
            throw new SyncException(compassHttpResult.getError());
        } else if (result != null) {
            // Not all syncs respond with json data.
            Object rawJson = result.getObject();
            if (rawJson != null) {
                // log the result
                if (JSONArray.class.isAssignableFrom(rawJson.getClass())) {
                    SyncLogger syncLogger = SyncLogger.getSyncLogger();
                    if (syncLogger != null) {
                        syncLogger.logResponse(url, (JSONArray) rawJson);
                    }
                }

                // Reflection and JSON failures are rethrown as SyncException, which also skips
                // recording the response date.
                try {
                    returnValue = ObjectJSONSerializer.deserializeJSONObject(rawJson);
                } catch (InstantiationException|IllegalAccessException|JSONException e) {
                    throw new SyncException(e);
                }
            }
        }

        Date lastResponseDate = getDateFromHeaders(compassHttpResult.getHeaders());
        if (lastResponseDate != null) {
            setLastResponseDate(lastResponseDate);
        }
        return returnValue;
    }

    protected void resetLastDownSyncDate() {
        lastDownSync = fetchSyncEventSetting("lastDownSyncUTC");
    }

    /**
     * Reads "full_database" only when the reply deserializes to a JSONObject. A null URL, a
     * missing key or any thrown exception gives null; exceptions are logged, not propagated.
     */
    protected String fetchDatabaseDownloadUrl() {
        String url = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(null, SyncRowCount.class, lastDownSync);

        String databaseUrl = null;
        try {
            Object returnVal = fetchObjectsFromUrl(url);

            if (returnVal != null && JSONObject.class.isAssignableFrom(returnVal.getClass())) {
                databaseUrl = ((JSONObject) returnVal).getString("full_database");
            }
        } catch (Exception e) {
            SyncLogger.logError(TAG, "fetchDatabaseDownloadUrl", String.format("Problem fetching database download URL from %s, ", url), e);
        }

        return databaseUrl;
    }

    /**
     * Both fields are cleared before the fetch, so if it throws (SyncException, or
     * RuntimeException on a RestError) both stay null. Trace: with lastDownSync null the URL is
     * null, the list is null, fetchDatabaseDownloadUrl also gets a null URL, and both fields end
     * up null.
     */
    protected void resetDownSyncRowCounts() throws SyncException {
        resetLastDownSyncDate();
        syncRowCounts = null;
        databaseDownloadUrl = null;

        List<SyncObject> list = findRemoteNewAndUpdatedForTableSinceUTCDate(null, SyncRowCount.class, lastDownSync);
        syncRowCounts = list;

        if (syncRowCounts == null) {
            databaseDownloadUrl = fetchDatabaseDownloadUrl();
        }
    }

    /**
     * Sums totalSyncCount() over SyncRowCount entries and skips any other type; counts of 120 and
     * 5 give 125, and a null or empty list gives 0.
     */
    protected int totalSyncRowCount() {
        if (syncRowCounts == null) {
            return 0;
        }

        int totalCount = 0;
        for (SyncObject syncObject : syncRowCounts) {
            if (SyncRowCount.class.isInstance(syncObject)) {
                totalCount += ((SyncRowCount) syncObject).totalSyncCount().intValue();
            }
        }
        return totalCount;
    }

    /**
     * The opened-event URL check gates every class, although only the row-count branch uses that
     * URL. Row counts get the event URL plus schema_version, DeletedItem uses the deleted-items
     * type, and any other class uses the new-and-updated type with the column name.
     */
    protected static String findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(String tableColumnName, Class<?> clazz, Date date) {
        if (clazz == null || date == null) {
            return null;
        }

        String eventUrl = new OpenedEvent().getSyncUrl();
        if (TextUtils.isEmpty(eventUrl)) {
            return null;
        }

        CompassUriBuilder builder;
        if (SyncRowCount.class.equals(clazz)) {
            builder = new CompassUriBuilder(eventUrl, date);
            builder.appendQueryParameter("schema_version", EventSetting.settingValueForName("schemaVersion"));
        } else if (DeletedItem.class.equals(clazz)) {
            builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_DELETED, tableColumnName, date);
        } else {
            builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, tableColumnName, date);
        }
        return builder.toString();
    }

    /**
     * A URL that cannot be built is logged and reported as null rather than thrown.
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String tableColumnName, Class<?> clazz, Date date) throws SyncException {
        String urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(tableColumnName, clazz, date);
        if (urlPath == null) {
            SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "Failed to parse url for table name. Is sync supported for this table? table=" + tableColumnName);

            return null;
        }
        return findRemoteNewAndUpdatedForTableSinceUTCDate(urlPath, clazz);
    }

    /**
     * Returns null for an empty reply or any reply that is not a list. A RestError is thrown as
     * RuntimeException, which callers catching only SyncException do not catch. For SyncObject
     * types the list is copied into a new ArrayList.
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String urlPath, Class<?> clazz) throws SyncException {
        Object returnVal = fetchObjectsFromUrl(urlPath);
        if (returnVal == null) {
            return null;
        }

        // if the result is a rest error from the server we handle it
        if (RestError.class.isInstance(returnVal)) {
            RestError error = (RestError) returnVal;
            SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "RestError from server: " + error.toString());
            throw new RuntimeException("RestError from server: " + error.toString());
        }

        List<SyncObject> results = null;
        if (List.class.isInstance(returnVal)) {
            results = (List<SyncObject>) returnVal;

            // If the requested type is a SyncObject, the results are copied into a new list.
            if (SyncObject.class.isAssignableFrom(clazz)) {
                List<SyncObject> coercedList = new ArrayList<SyncObject>(results.size());
                coercedList.addAll(results);
                results = coercedList;
            }
        }
        return results;
    }

    /**
     * Prefers the row's own deletions URL and falls back to one built from its table name and
     * lastDownSync. Never returns null: a non-list or empty reply gives an empty list, and
     * elements that are not DeletedItem are logged and dropped.
     */
    public List<DeletedItem> fetchDeletedFor(SyncRowCount row) throws SyncException {
        String urlPath = row.getDeletionsUrl();
        if (TextUtils.isEmpty(urlPath)) {
            urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(row.getTableName(), DeletedItem.class, lastDownSync);
        }

        List<DeletedItem> deletedItems = new ArrayList<>();
        Object returnVal = fetchObjectsFromUrl(urlPath);
        if (List.class.isInstance(returnVal)) {
            List objects = (List) returnVal;
            for(Object object : objects) {
                if (DeletedItem.class.isInstance(object)) {
                    deletedItems.add((DeletedItem) object);
                } else {
                    CCLogger.warn(TAG, "fetchDeletedFor", "Object fetched from url = " + urlPath + " is not a deleted item - item = " + object);
                }
            }
        }
        return deletedItems;
    }
}
