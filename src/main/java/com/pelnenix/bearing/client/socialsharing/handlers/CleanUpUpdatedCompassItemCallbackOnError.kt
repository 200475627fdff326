/*
 * Deletes the local copy of an item whose hub update failed because the hub no longer has that
 * item.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails

private fun cleanUpUpdatedCompassItemOnError(
    httpResult: ErrorHttpResult,
    httpRequestDetails: HttpRequestDetails
) {
    // Any other error code leaves the local item untouched.
    if (HubError.HubErrorCode.ITEM_NOT_FOUND == httpResult.error?.statusCode) {
        // Expects the body to wrap the item under its first key, with the item's oid inside. The
        // stored item with that oid, if there is one, is deleted.
        httpRequestDetails.body()?.let { body ->
            val attachJson = body.keys().asSequence().first()
            val oid: String? = body.getJSONObject(attachJson)?.let {
                it.getString("oid")
            }
            val itemToClean: CompassItem? = oid?.run {
                CompassItem.findFirstByOid(CompassItem::class.java, this)
            }
            itemToClean?.delete()
        }
    }
}

/** Dispatch callback of a note updated on the hub (NotesSharingHubHandler.update). */
class CleanUpUpdatedCompassItemCallback : HttpDispatch.Callback() {
    override fun onError(failedRequest: HttpRequestDetails, error: ErrorHttpResult, fromRetry: Boolean) =
        cleanUpUpdatedCompassItemOnError(error, failedRequest)
}
