/*
 * Fetches one page of comments for a feed item through the shared HTTP client, blocks until the
 * response arrives, and turns its data array into ShareComment objects. After each fetch it keeps
 * the response's links object, whose next entry hasNext and next expose for paging, and stores any
 * error result in hubError. A caller fetches a page, reads next, and passes it back as the url for
 * the following page.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import android.text.TextUtils
import com.android.volley.NoConnectionError
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.exception.CommentServerException
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

internal class CommentListModel {

    companion object

    var hubError: HubError? = null
        private set
    private var links: JSONObject? = null

    /**
     * True only when links exists and its next entry is a non-empty string; optString gives an
     * empty string for a missing key.
     */
    operator fun hasNext(): Boolean {
        return links?.optString("next").isNullOrEmpty().not()
    }

    val next: String?
        get() {
            if (hasNext() && links != null) {
                return links?.optString("next")
            }

            return null
        }

    @Throws(CommentServerException::class, NoConnectionError::class)
    fun fetchComments(url: String, commentValuesModel: CommentValuesModel?): ArrayList<ShareComment> {
        val feedItem = commentValuesModel?.feedItem
        // A missing model, feed item or item object is rejected before any request is made.
        if (commentValuesModel == null || feedItem == null || feedItem.getObject() == null) {
            throw CommentServerException()
        }

        // Check valid url
        if (TextUtils.isEmpty(url)) {
            throw CommentServerException()
        }

        // create http request
        val compassHttpClient = CompassHttpClient.getInstance()
        val httpResult = compassHttpClient[url, null, null as JSONObject?].waitForResponse()
        val isHttpError = httpResult is ErrorHttpResult
        if (isHttpError) {
            val error = (httpResult as ErrorHttpResult).error
            // Connection failures and timeouts are raised as NoConnectionError, apart from
            // CommentServerException; other HTTP errors carry on.
            if (error?.exception is NoConnectionError || error?.exception is TimeoutException) {
                throw NoConnectionError(httpResult.error?.exception)
            }
        }

        // Check HTTP Status Code
        val statusCode = httpResult.statusCode
        // Only these three codes raise CommentServerException with the code. Any other error
        // status, such as 403, falls through and returns an empty list with the error kept in
        // hubError.
        if (statusCode == 404 || statusCode == 500 || statusCode == 501) {
            throw CommentServerException(statusCode)
        }


        // parse comment info
        val comments = ArrayList<ShareComment>()
        val result = when (httpResult) {
            is ErrorHttpResult -> httpResult.error
            is JsonHttpResult -> {
                try {
                    val json: JSONObject? = httpResult.json
                    if (json?.has("data") == true) {
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val comment = data.getJSONObject(i)
                            val mComment = ShareComment(comment)
                            comments.add(mComment)
                        }

                        // links changes only when the response has data, and a page with data but
                        // no links clears it, which ends paging.
                        links = if (json?.has("links") == true) {
                            json.getJSONObject("links")
                        } else {
                            null
                        }
                    }

                } catch (e: JSONException) {
                }
                // On a parse failure the comments added so far are still returned, and hubError is
                // cleared.
                null
            }
        }

        this.hubError = result
        return comments
    }
}
