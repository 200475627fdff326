/*
 * Points the event-based content provider at the http_retry table keyed by its oid column, and
 * builds per-event URIs under the httpRetry path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * The content provider for retryable events.
 */
public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.app5ccwg0S7O4.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

}
