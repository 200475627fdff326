package com.pelnenix.bearing.net.httpclient;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for an HTTP request to be cached so that it may be re-sent should the original
 * request fail.
 * <p>
 * This class is a cross between a <code>ContentValues</code> wrapper that can be read from and
 * persisted to the content provider and a DTO for request details. Its main goal at the moment
 * is to manage saving and operating on the entries in the cache.
 */
public final class CachedHttpRetry implements HttpRequestDetails {

    private static final String TAG = "CachedHttpRetry";

    private ContentValues contentValues;
    private final String eventOid;

    /**
     * Returns an empty immutable list when the query gives no cursor or no rows; otherwise returns
     * one entry per row, in cursor order.
     */
    public static List<CachedHttpRetry> entries(final Context context,
                                                final String eventOid) {
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = HttpRetryContentProvider.getUri(eventOid).build();
        final Cursor cursor = cr.query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The row count only sizes the list up front; rows are still copied by walking the
                // cursor.
                final int count = cursor.getCount();
                final List<CachedHttpRetry> entries = new ArrayList<CachedHttpRetry>(count);
                do {
                    final ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    final CachedHttpRetry entry = new CachedHttpRetry(eventOid, contentValues);
                    entries.add(entry);
                } while (cursor.moveToNext());
                return entries;
            } else {
                return Collections.emptyList();
            }
        } finally {
            // Closed in finally so the cursor is released even if copying a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Convenience method to hide the fact that we need an event OID to be able
     * to cache a request and that the callback object (used to re-send the
     * request) itself is not serializable.
     * 
     * @param context The application context to use when retrieving/saving entries
     * @param eventOid The OID of the event to which these requests belong
     * @param request The request to cache
     * @param callbackClass The callback class to wrap up; the <b>class</b> object is
     *            used instead of an <i>instance</i> of the callback to avoid making
     *            whatever context may back the callback (like an Activity reference)
     *            from being leaked by any lifecylce implications of this entry
     */
    public static void cacheRequest(final Context context,
                                    final String eventOid,
                                    final HttpRequest request,
                                    final Class<? extends HttpDispatch.Callback> callbackClass) {
        // A null class is stored as no callbackClassName column, not as an empty string.
        final String callbackClassName = (callbackClass != null)? callbackClass.getName() : null;
        final CachedHttpRetry entry = new CachedHttpRetry(eventOid, request, callbackClassName);
        entry.save(context);
    }

    /**
     * Initialize an entry by reading an existing <code>ContentValues</code> object from the
     * provider
     */
    private CachedHttpRetry(final String eventOid,
                            final ContentValues contentValues) {
        this.eventOid = eventOid;
        this.contentValues = contentValues;
    }

    /**
     * Create an empty entry
     */
    private CachedHttpRetry(final String eventOid) {
        // Each new entry gets a freshly generated oid; delete() later matches rows by this value.
        this(eventOid, new ContentValues());
        contentValues.put("oid",
                OidGenerator.generateOidString());
    }

    /**
     * Initialize an entry from the details of a request
     * 
     * @param eventOid The OID of the event to which this requests belongs
     * @param request The request
     * @param callbackClassName The name of the class that should be instantiated
     *            later to wrap up the callback
     */
    private CachedHttpRetry(final String eventOid,
                            final HttpRequestDetails request,
                            final String callbackClassName) {
        this(eventOid);

        final Integer httpMethod = request.httpMethod();
        contentValues.put("httpMethod",
                httpMethod);

        final String url = request.url();
        contentValues.put("url",
                url);

        final JSONObject requestBody = request.body();
        if (requestBody != null) {
            // The instanceof test is always true for a non-null JSONObject, so the instrumented
            // toString is the branch that runs.
            final String requestBodyStr = (requestBody instanceof JSONObject)
                    ? JSONObjectInstrumentation.toString(requestBody)
                    : requestBody.toString();
            contentValues.put("body",
                    requestBodyStr);
        }

        final JSONObject requestContext = request.context();
        if (requestContext != null) {
            final String requestContextStr = (requestContext instanceof JSONObject)
                    ? JSONObjectInstrumentation.toString(requestContext)
                    : requestContext.toString();
            contentValues.put("context",
                    requestContextStr);
        }

        // The column is left out for a null or empty name, so callbackClassName() then returns
        // null.
        if (!TextUtils.isEmpty(callbackClassName)) {
            contentValues.put("callbackClassName",
                    callbackClassName);
        }
    }

    @Override
    public int httpMethod() {
        // getAsInteger returns a boxed Integer; unboxing throws NullPointerException if the
        // httpMethod column is absent or null.
        return contentValues.getAsInteger("httpMethod");
    }

    @Override
    public String url() {
        return contentValues.getAsString("url");
    }

    @Override
    public JSONObject body() {
        return getAsJSONObject("body");
    }

    @Override
    public JSONObject context() {
        return getAsJSONObject("context");
    }

    /**
     * A missing column gives null, and malformed JSON is logged and also gives null, so callers
     * cannot tell the two apart.
     */
    private JSONObject getAsJSONObject(final String column) {
        try {
            final String content = contentValues.getAsString(column);
            return (content != null) ? JSONObjectInstrumentation.init(content) : null;
        } catch (final JSONException e) {
            CCLogger.error(TAG, "getAsJSONObject", "Error decoding JSON for " + column, e);
            return null;
        }
    }

    public String oid() {
        return contentValues.getAsString("oid");
    }

    public String callbackClassName() {
        return contentValues.getAsString(
                "callbackClassName");
    }

    private String eventOid() {
        return this.eventOid;
    }

    public void save(final Context context) {
        final String eventOid = eventOid();
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = getUri(eventOid);
        final ContentValues contentValues = this.contentValues;
        // Always inserts. Saving the same entry twice writes a second row carrying the same oid.
        cr.insert(uri, contentValues);
    }

    public void delete(final Context context) {
        final String oid = this.oid();
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = getUri(eventOid());
        final String where = "oid" + " = ?";
        // Deletes every row for this event whose oid matches, which includes any duplicates made
        // by repeated saves.
        cr.delete(uri, where, new String[] { oid });
    }

    private static Uri getUri(String eventOid) {
        return HttpRetryContentProvider.getUri(eventOid).build();
    }
}
