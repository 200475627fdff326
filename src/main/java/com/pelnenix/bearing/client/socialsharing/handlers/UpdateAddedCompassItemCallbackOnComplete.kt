package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.update
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

/**
 * After an add succeeds, finds the local item by the oid sent and updates it from the server's
 * reply.
 */
private fun updateAddedCompassItemOnComplete(
    httpRequestDetails: HttpRequestDetails,
    jsonHttpResult: JsonHttpResult
) {
    httpRequestDetails.body()?.let { requestBody ->
        val attachJson = requestBody.keys().asSequence().first()
        val oid = requestBody.getJSONObject(
            attachJson
        )?.let {
            // This is the oid of the CompassItem that was sent.
            it.getString("oid")
        }
        val compassItem = oid?.let {
            CompassItem.findFirstByOid(CompassItem::class.java, it)
        }

        // The response holds the synced item under the same key as the request.
        jsonHttpResult.json?.let { responseJson ->
            responseJson.getJSONObject(
                attachJson
            )?.let { syncable ->
                compassItem?.update(syncable)
            }
        }
    }
}

/** Dispatch callback of a note added on the hub (NotesSharingHubHandler.add). */
class UpdateAddedCompassItemCallback : HttpDispatch.Callback() {
    override fun onComplete(completedRequest: HttpRequestDetails, result: JsonHttpResult, fromRetry: Boolean) =
        updateAddedCompassItemOnComplete(completedRequest, result)
}
