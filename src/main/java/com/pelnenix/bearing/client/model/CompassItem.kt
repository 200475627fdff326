/*
 * Extension functions that save, sync and delete a CompassItem and map its share type to a URL
 * type. createOrUpdate saves the item, shows an offline toast when there is no network, then hands
 * the item to NotesSharingHubHandler as an add or an update, all inside a work block named after
 * the share type and oid. update copies oid and timestamps from a result JSON into the item.
 * deleteWork deletes the item and notifies the hub only for notes.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

fun CompassItem.createOrUpdate() = work("createOrUpdate:${shareType}:${oid}") {
    try {
        // A save failure is only logged, so the hub add or update below still runs.
        updatedBy = "C"
        save()
    }
    catch (e: Exception) {
        CCLogger.error("CompassItemKt", "onSave", "Error saving compass item to database. compassItem = ${this@createOrUpdate}. Error message = ${e.localizedMessage}", e)
    }

    // Being offline only shows a toast; the hub call is still made.
    if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
        SocialSharingHandler.showOfflineToast(this@createOrUpdate)
    }

    when {
        // A null or empty oid sends the item to add; any other oid goes to update.
        oid.isNullOrEmpty() -> NotesSharingHubHandler.add(this@createOrUpdate)
        else -> NotesSharingHubHandler.update(this@createOrUpdate)
    }
}

/**
 * Updates a compass item with the oid and timestamps of a result object
 */
@Throws(JSONException::class, ParseException::class)
fun CompassItem.update(result: JSONObject) {
    // A result without "oid" passes null to updateWithNewOid.
    val oid = if (result.has("oid")) result.getString("oid") else null
    val zuluFormatter = DateUtility.ZULU_DATE_FORMATTER
    // Each timestamp is overwritten only when its key is present, and a bad date throws
    // ParseException.
    if (result.has("created_at")) createdAt = zuluFormatter.parse(result.getString("created_at"))
    if (result.has("updated_at")) updatedAt = zuluFormatter.parse(result.getString("updated_at"))
    updateWithNewOid(oid)
}

fun CompassItem.deleteWork() = work("Delete:$oid") {
    val rowsDeleted = delete()
    CCLogger.log("CompassItemKt", "deleteItem", String.format("rowsDeleted = %s", rowsDeleted))

    if (rowsDeleted > 0) {
        // valueOf throws IllegalArgumentException when shareType is not a ShareType constant name.
        when (CompassItem.ShareType.valueOf(shareType)) {
            CompassItem.ShareType.NOTE -> NotesSharingHubHandler.deleteItem(this@deleteWork)
            else -> {}
        }
    }
}

val CompassItem.urlType: CompassUriBuilder.UrlType?
    get() = when {
        shareType == CompassItem.ShareType.NOTE.name -> CompassUriBuilder.UrlType.V3_NOTES_URL
        else -> null
    }
