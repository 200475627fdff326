/*
 * Mirrors local CompassItem changes to the hub. add posts the item's syncable to the URL for its
 * type, update puts it to that URL with the oid appended, and deleteItem sends a delete there. All
 * three requests are made retryable under the selected event's oid and then dispatched. add and
 * update send only when the user is authenticated and otherwise just log a warning, while
 * deleteItem sends regardless.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.urlType
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.CCLogger
import org.json.JSONObject

class NotesSharingHubHandler {
    companion object {
        val TAG: String = NotesSharingHubHandler::class.java.simpleName

        @JvmStatic
        fun add(compassItem: CompassItem) {
            if (AuthenticationHelper.isAuthenticated()) {
                val compassMobileTextUrl = CompassUriBuilder(compassItem.urlType).toString()
                // On success, UpdateAddedCompassItemCallback writes the hub's reply back into the
                // stored item.
                CompassHttpClient.getInstance()
                    .post(compassMobileTextUrl, compassItem.syncable, null as JSONObject?)
                    .retryable(Event.getSelectedEventOid())
                    .dispatch(UpdateAddedCompassItemCallback::class.java)
            } else {
                CCLogger.warn(
                    TAG,
                    "add",
                    "could not add compass item.  user is not logged in! compassItem=$compassItem"
                )
            }
        }

        @JvmStatic
        fun update(compassItem: CompassItem?) {
            // A null item returns silently, without the warning that is logged for an
            // unauthenticated user.
            val compassItem = compassItem ?: return
            if (AuthenticationHelper.isAuthenticated()) {
                val compassUrl = CompassUriBuilder(compassItem.urlType).appendEncodedPath(
                    compassItem.oid
                ).toString()
                // On an item-not-found error, CleanUpUpdatedCompassItemCallback deletes the local
                // item.
                CompassHttpClient.getInstance().put(compassUrl, compassItem.syncable, null as JSONObject?)
                    .retryable(Event.getSelectedEventOid())
                    .dispatch(CleanUpUpdatedCompassItemCallback::class.java)
            } else {
                CCLogger.warn(
                    TAG,
                    "update",
                    "could not update compass item.  user is not logged in! compassItem=$compassItem"
                )
            }
        }

        fun deleteItem(compassItem: CompassItem) {
            val compassDeleteUrl = CompassUriBuilder(compassItem.urlType).appendEncodedPath(
                compassItem.oid
            ).toString()
            // No callback class is given for this request.
            CompassHttpClient.getInstance().delete(compassDeleteUrl, null, null)
                .retryable(Event.getSelectedEventOid()).dispatch(null)
        }

    }
}
