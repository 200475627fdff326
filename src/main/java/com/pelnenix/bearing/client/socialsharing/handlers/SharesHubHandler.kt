/*
 * Posts a shared CompassItem to the shares endpoint, with a hadPhoto flag in the extra body, when
 * the user is authenticated and an event is selected. Otherwise it reports an unauthorized error
 * to the callback.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.util.CCLogger

import org.json.JSONObject

fun add(item: CompassItem?, shareCallback: HttpClientResultCallback<Any?>) {
    val eventOid = Event.getSelectedEventOid()
    if (AuthenticationHelper.isAuthenticated() && eventOid != null) {
        shareCallback.didStartRequest()
        val compassSharesUrl = CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL).toString()
        val body = JSONObject().apply {
            // The flag is false when the item is null or when its share type is anything other
            // than PHOTO.
            put("hadPhoto", CompassItem.ShareType.PHOTO.name == item?.shareType)
        }
        CompassHttpClient.getInstance()
            .post(compassSharesUrl, item?.syncable, body)
            .retryable(eventOid)
            .dispatch(SharesHubHandlerCallback::class.java)
    } else {
        // With a null item nothing is reported, so the callback gets neither a start nor an error.
        // A missing event is also reported as UNAUTHORIZED_REQUEST.
        item?.let {
            val error = HubError()
            error.statusCode = HubError.HubErrorCode.UNAUTHORIZED_REQUEST
            shareCallback.didFinishWithError(error)
            CCLogger.warn(
                "SharesHubHandler",
                "add",
                "could not add compass item.  user is not logged in! compassItem = $it"
            )
        }
    }
}
