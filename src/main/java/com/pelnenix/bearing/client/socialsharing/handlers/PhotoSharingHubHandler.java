/*
 * Uploads a photo attached to a CompassItem in three server steps and then waits for its
 * thumbnail. add posts photo metadata to reserve an upload spot, and the response's upload form is
 * passed to ImageUploadHandler. On upload success, finalizePhoto PUTs the item's syncable with the
 * photo data to the finish target. It then polls the thumbnail URL with HEAD requests until the
 * thumbnail is served as image/jpeg. A failing network step marks the item UPLOADING_FAILED and
 * forwards the error to the delegate, and on success the delegate's didFinishRequest receives the
 * thumbnail URL.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSharingHubHandler {

    public static final String TAG = "PhotoSharingHubHandler";
    /**
     * Counts the thumbnail checks made by waitForThumbnail; it is incremented on each check and
     * kept on the instance.
     */
    int attempts;
    /**
     * Written on the background thread in finalizePhoto, and read by waitForThumbnail and
     * onPostExecute.
     */
    String thumbnailUrl;

    private CompassHubHandler hubHandler = new CompassHubHandler();

    /**
     * A null item only logs. Without sign-in or network, the item is marked UPLOADING_FAILED and
     * the delegate is not called.
     */
    public void add(CompassItem compassItem, HttpClientResultCallback delegate, String actionContext) {
        if (compassItem == null) {
            CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
            return;
        }

        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                reserveSpot(builder, compassItem, delegate, actionContext);
            }
            else {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                CCLogger.warn(
                        TAG,
                        "add",
                        "Could not add photo.  Device is not online! compassItem="
                                + compassItem);
            }
        }
        else {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(
                    TAG,
                    "add",
                    "Could not add photo.  User is not logged in! compassItem=" + compassItem);
        }
    }

    /**
     * Writes a photo object with caption, entity_type and entity_oid into json, replacing any
     * existing photo key. entity_type is the model class name mapped from the item's table name.
     * Logs and returns false on a JSONException.
     */
    private static boolean getPhotoData(JSONObject json, CompassItem compassItem) {
        try {
            JSONObject photoData = new JSONObject();
            photoData.put("caption", compassItem.getMessage());
            photoData.put("entity_type",
                    EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photoData.put("entity_oid", compassItem.getEntityRecordOid());
            json.put("photo", photoData);
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "getPhotoData", String.format("Exception occurred while creating photo data, message : %s", e.getMessage()), e);
            return false;
        }

        return true;
    }

    /**
     * The POST reserves a spot for the photo. Its success response object goes straight to
     * uploadPhoto, and didStartRequest is passed through to the delegate.
     */
    void reserveSpot(CompassUriBuilder builder, final CompassItem compassItem,
            final HttpClientResultCallback delegate, final String actionContext) {
        String compassUrl = builder.toString();
        HttpClientResultCallback resultCallback = new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
                if (delegate != null) {
                    delegate.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers,
                    Object object) {
                uploadPhoto(object, compassItem, delegate, actionContext);
            }

            @Override
            public void didFinishWithError(HubError error) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if (delegate != null) {
                    delegate.didFinishWithError(error);
                }
            }

        };

        JSONObject json = new JSONObject();
        // If the photo data could not be built, no request is sent and the delegate is not called.
        if (getPhotoData(json, compassItem)) {
            CompassHttpClient.getInstance().post(compassUrl, json, resultCallback);
        }
    }

    /**
     * Expects a JSON response with photo.oid, _upload_form and _finish_form.target. Any missing
     * key throws and is handled by the catch below, which marks the item failed and reports the
     * error to the delegate.
     */
    private void uploadPhoto(Object object, final CompassItem compassItem,
            final HttpClientResultCallback delegate, final String actionContext) {
        // A missing response only logs; the item status and the delegate are left unchanged.
        if (object == null) {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            return;
        }

        try {
            JSONObject json = new JSONObject(object.toString());
            JSONObject photo = json.getJSONObject("photo");
            final String oid = photo.getString("oid");
            JSONObject form = json.getJSONObject("_upload_form");
            JSONObject finishForm = json.getJSONObject("_finish_form");
            final String finishUrl = finishForm.getString("target");
            HttpClientResultCallback resultCallback = new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {
                    if (delegate != null) {
                        delegate.didStartRequest();
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    if (delegate != null) {
                        delegate.didFinishWithError(error);
                    }
                }

                // Upload success starts finalization with the finish target and the reserved photo
                // oid; the upload response body is not used.
                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers,
                        Object object) {
                    finalizePhoto(finishUrl, oid, compassItem, delegate, actionContext);
                }
            };


            // With a null item, nothing is uploaded and the delegate is not called.
            if (compassItem != null) {
                ImageUploadHandler.upload(form, compassItem.getAttachmentPath(), resultCallback);
            }

        }
        catch (Exception e) {
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            if (delegate != null) {
                delegate.didFinishWithError(new HubError(e.getMessage(), HubError.CLIENT_ERROR_DOMAIN));
            }
        }
    }

    /**
     * Logs a share action for the photo. NETWORK is added only when share.socials is a non-empty
     * array, so a missing share object or an empty list leaves it out.
     */
    private static void logPhotoSocialShareMetrics(String compassItemOid, JSONObject syncable,
            String actionContext) {
        JSONObject shareObj = syncable.optJSONObject("share");

        TrackedParameterMap metricsData = new TrackedParameterMap();
        metricsData.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        if (shareObj != null && shareObj.optJSONArray("socials") != null) {
            JSONArray metricsSocialNames = shareObj.optJSONArray("socials");
            if (metricsSocialNames.length() != 0) {
                metricsData.put(TrackedParameterType.NETWORK, metricsSocialNames);
            }
        }
        metricsData.put(TrackedParameterType.ENTITY_RECORD_OID, compassItemOid);
        metricsData.put(TrackedParameterType.ENTITY_TABLE_NAME, TrackedParameterValue.SOCIAL_SHARE_PHOTO);
        metricsData.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, metricsData);
    }

    /**
     * json is the same object getSyncable returned, so the photo key is added to that object
     * itself. Runs a blocking PUT, so it has to be called off the main thread, as finalizePhoto
     * does. Returns null without logging metrics if the photo data cannot be built.
     */
    static CompassHttpResult linkPhotoWithCompassItem(String url, String photoOid,
            final CompassItem compassItem, String actionContext) {
        JSONObject syncable = compassItem.getSyncable();
        if (syncable == null) {
            syncable = new JSONObject();
        }
        JSONObject json = syncable;
        if (!getPhotoData(json, compassItem)) {
            return null;
        }

        logPhotoSocialShareMetrics(photoOid, json, actionContext);

        return CompassHttpClient.getInstance().synchronousPut(url, json);
    }

    private void finalizePhoto(final String target, final String oid, final CompassItem compassItem, final HttpClientResultCallback delegate, final String actionContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {

                String url = target;
                // A null result reaches onPostExecute as a null type, so it is reported as the
                // thumbnail-not-generated error.
                CompassHttpResult result = PhotoSharingHubHandler.linkPhotoWithCompassItem(url, oid, compassItem, actionContext);
                if (result == null) {
                    return null;
                }
                thumbnailUrl = parseThumbnailUrl(result.getObject());
                // Starting from attempts 0, this blocks the pool thread for up to 30 seconds, and
                // one more HEAD request afterwards decides the result.
                waitForThumbnail();
                try {
                    return getContentType(thumbnailUrl);
                }
                catch (IOException e) {
                    CCLogger.error(TAG, "finalizePhoto", "IOException: " + e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String type) {
                if (delegate != null) {

                    // did thumbnail get generated?
                    if (isJPEG(type)) {
                        // Success passes status 0, no headers, and the thumbnail URL as the result
                        // object.
                        delegate.didFinishRequest(0, null, thumbnailUrl);
                    }

                    // hit the max attempts and thumbnail still not generated
                    else {
                        HubError error = new HubError("Thumbnail not generated in time.", HubError.CLIENT_ERROR_DOMAIN);
                        delegate.didFinishWithError(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns null when photo.asset_thumb_url is missing. Otherwise the raw URL is passed through
     * BucketUtil.parseThumbBucketFlag first.
     */
    final String parseThumbnailUrl(JSONObject json) {
        String thumbUrl = null;
        try {
            JSONObject photo = json.getJSONObject("photo");
            String baseThumbUrl = photo.getString("asset_thumb_url");
            thumbUrl = BucketUtil.parseThumbBucketFlag(baseThumbUrl);
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
        }

        return thumbUrl;
    }

    /**
     * Polls by recursion. Each call makes one HEAD request. If the type is not image/jpeg and the
     * count before incrementing was below 6, it sleeps 5 s and calls itself. From attempts 0 this
     * gives at most 7 requests and 6 sleeps, 30 s in total, and a request error counts as a
     * non-JPEG check.
     */
    final void waitForThumbnail() {

        String type = null;
        try {
            type = getContentType(thumbnailUrl);
        }
        catch (MalformedURLException e) {
            CCLogger.error(TAG, "waitForThumbnail", "Malformed url: " + e.getMessage(), e);
        }
        catch (IOException e) {
            CCLogger.error(TAG, "waitForThumbnail", "IOException: %e" + e.getMessage(), e);
        }

        // thumbnail is not finalized until it is served as image/jpeg.

        boolean maxAttemptCount = attempts++ >= 6;
        boolean thumbIsFinalized = isJPEG(type);
        if (!maxAttemptCount && !thumbIsFinalized) {
            // An interrupt during the sleep ends the polling without another check.
            try {
                Thread.sleep(5 * 1000);
                waitForThumbnail();
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Exact, case-sensitive match, so a value with parameters after image/jpeg does not count.
     */
    public static boolean isJPEG(String type) {
        return type != null && type.equals("image/jpeg");
    }

    /*
     * Makes a HEAD request and returns the content-type of the response,
     * which shows whether the asset_thumb_url bucket has generated the thumbnail.
     */
    private static String getContentType(String url) throws IOException {
        String type = null;
        URL _url = new URL(url);
        URLConnection conn = _url.openConnection();
        conn = HttpInstrumentation.openConnection(conn);
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        httpConn.setRequestMethod("HEAD");
        httpConn.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        httpConn.setRequestProperty("PelneNix-Release",
                HttpHeaders.PELNENIX_RELEASE_VALUE);
        // The Udid header is sent only when a device id is known.
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        if (udid != null) {
            httpConn.setRequestProperty("Udid", udid);
        }
        httpConn.connect();
        // Returns the response's Content-Type header value, or null when the response has none.
        type = httpConn.getContentType();

        return type;
    }

    /**
     * PUTs item changes to the upload URL, with the item's oid appended as an encoded path
     * segment. Without sign-in, a non-null item only logs, and a null item does nothing at all.
     */
    public void update(CompassItem compassItem, HttpClientResultCallback delegate) {
        if (AuthenticationHelper.isAuthenticated() && compassItem != null) {
            CompassUriBuilder builder = new CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            builder.appendEncodedPath(compassItem.getOid());
            String compassUrl = builder.toString();
            hubHandler.doUpdate(compassUrl, compassItem, delegate, false);
        } else if (compassItem != null) {
            CCLogger.warn(
                TAG,
                "update",
                "could not update compass item.  user is not logged in! compassItem=" +
                compassItem);
        }
    }
}
