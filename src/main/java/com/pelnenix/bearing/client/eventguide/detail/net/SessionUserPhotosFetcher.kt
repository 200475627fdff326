/*
 * Fetches the user photos of one session from the server off the main thread and reports the
 * outcome through local broadcasts rather than a return value. fetchPhotosFor launches a coroutine
 * on the IO dispatcher, builds the gallery URL, waits for the response, then either parses the
 * JSON photos array into Asset objects and broadcasts them, or broadcasts an error string.
 * Listeners must register for the success and failure actions to learn the result. All launched
 * coroutines share the one Job held by this instance.
 */
package com.pelnenix.bearing.client.eventguide.detail.net

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.json.JSONException
import org.json.JSONObject

class SessionUserPhotosFetcher : CoroutineScope {
    private val scopeDelegate: CoroutineScope =
        CoroutineScope(Dispatchers.IO).plus(Job()) + CoroutineName("SessionUserPhotosFetcher")

    companion object {
        private const val TAG = "SessionUserPhotosFetcher"
    }

    override val coroutineContext: CoroutineContext
        get() = scopeDelegate.coroutineContext

    /**
     * Returns the launched Job so a caller can wait on or cancel the fetch; the call itself
     * returns at once.
     */
    fun fetchPhotosFor(sessionOid: String?): Job =
        launch {
            // A null or blank oid is reported through the same broadcast as a network error, so
            // listeners always hear back once.
            if (sessionOid.isNullOrBlank()) {
                notifyOfError("Failed to fetch photos - invalid session oid")
                return@launch
            }

            val photosHttpResult = CompassHttpClient
                .getInstance()
                .get(getUrlForOid(sessionOid), null, null)
                .waitForResponse()

            // A JSON result with a null body, or a result of any other type, ends without any
            // broadcast.
            if (photosHttpResult is JsonHttpResult) {
                photosHttpResult.json?.apply {
                    parsePhotos(this)
                }
            } else if (photosHttpResult is ErrorHttpResult) {
                // Falls back to a fixed message when the error or its hub message is null.
                val error = photosHttpResult.error?.hubErrorMessage ?: "Unexpected Error"
                CCLogger.error(TAG, "fetchPhotosFor", "Failed to fetch photos, hubError : $error")
                notifyOfError(error)
            }
        }

    /**
     * Success and failure use different actions, so a receiver must register for both;
     * LocalBroadcastManager delivers them only within this process.
     */
    private fun notifyOfSuccess(assets: ArrayList<Asset>) {
        val fetchPhotosFinishedIntent = Intent()
        with(fetchPhotosFinishedIntent) {
            action = "com.pelnenix.fetchPhotosFinished"
            putParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets", assets)

            LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(this)
        }
    }

    private fun notifyOfError(error: String) {
        val fetchPhotosFinishedIntent = Intent()
        with(fetchPhotosFinishedIntent) {
            action = "com.pelnenix.fetchPhotosFailed"
            putExtra("com.pelnenix.fetchPhotosError", error)

            LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(this)
        }
    }

    /**
     * Parsing is all or nothing: a missing key in any photo, or an array element that is not an
     * object, throws JSONException and the whole batch is reported as an error. An empty photos
     * array still broadcasts success with an empty list.
     */
    private fun parsePhotos(result: JSONObject) {
        try {
            with(result.getJSONArray("photos")) {
                val assets = ArrayList<Asset>(length())
                for (i in 0 until length()) {
                    val photo = getJSONObject(i)
                    assets.add(jsonToAsset(photo))
                }

                notifyOfSuccess(assets)
            }
        } catch (e: JSONException) {
            val message = "Unable to parse photos for result = $result"
            CCLogger.error(TAG, "parsePhotos", message, e)
            notifyOfError(message)
        }
    }

    /**
     * Appends the oid as one path segment to the V3 gallery base URL.
     */
    private fun getUrlForOid(sessionOid: String): String =
        CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL)
            .appendPath(sessionOid)
            .build()
            .toString()

    /**
     * Every field is read with getString, which throws on a missing key; assetType is always set
     * to IMAGE_USER.
     */
    private fun jsonToAsset(photo: JSONObject) = Asset().apply {
        oid = photo.getString("oid")
        assetType = "IMAGE_USER"
        assetUrl = photo.getString("asset_url")
        assetPath = photo.getString("asset_path")
        thumbnailUrl = photo.getString("asset_thumb_url")
        thumbnailPath = photo.getString("asset_thumb_path")
        caption = photo.getString("caption")
        entityRecordOid = photo.getString("entity_oid")
        entityTableName = photo.getString("entity_type")
        createdAt = DateUtility.stringToDate(photo.getString("created_at"))
        updatedAt = DateUtility.stringToDate(photo.getString("updated_at"))
    }
}
