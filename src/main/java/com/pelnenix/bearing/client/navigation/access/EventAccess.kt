/*
 * Checks an event password against the hub and turns the answer into an intent for the caller.
 * checkEventPassword posts the password as short_code to the event-access endpoint on the IO
 * dispatcher. Back in the launching scope, it builds either an open intent for an already
 * downloaded event or a download intent that carries the password and any event secret the hub
 * returned. The delegate gets startProgress before the request and stopProgress once it returns.
 * After that comes onSucess with the intent, or onError with the error result.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

fun checkEventPassword(
    context: Context?,
    password: String?,
    lightWeightEvent: LightWeightEvent,
    isDownloaded: Boolean,
    coroutineScope: CoroutineScope,
    passwordDelegate: CheckPasswordDelegate
) {
    passwordDelegate.startProgress()
    coroutineScope.launch {
        val result = withContext(Dispatchers.IO) {
            val postBody = JSONObject().apply {
                // When the password is null, org.json's put removes the key, so the body is sent
                // as an empty object.
                put("short_code", password)
            }
            CompassHttpClient.getInstance().post(
                CompassUriBuilder(
                    CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS,
                    lightWeightEvent.oid
                ).toString(),
                postBody,
                null
            ).waitForResponse()
        }
        passwordDelegate.stopProgress()
        // A result that is neither JSON nor an error only stops the progress, and no success or
        // error callback follows.
        if (result is JsonHttpResult) {
            val responseJson = result.json
            // optString gives an empty string when the key is absent, so the secret is null only
            // when the response carries no JSON.
            val eventSecret = responseJson?.optString("event_secret")
            val intent: Intent = if (isDownloaded) {
                openEventIntent(context, lightWeightEvent, eventSecret)
            } else {
                downloadEventIntent(
                    context,
                    lightWeightEvent,
                    password,
                    eventSecret,
                    passwordDelegate.metricContext
                )
            }
            passwordDelegate.onSucess(intent)
        } else if (result is ErrorHttpResult) {
            passwordDelegate.onError(result)
        }
    }
}

fun downloadEventIntent(
    context: Context?,
    lightWeightEvent: LightWeightEvent,
    password: String?,
    eventSecret: String?,
    metricContext: TrackedParameterContext?
): Intent {
    // This uri is the directory_info endpoint.
    val directoryInfoUrl = Uri.parse(lightWeightEvent.directoryInfoUrl).buildUpon()
    // Add the "event_secret" parameter, if present, and the "short_code" parameter
    // to the directory info URL
    eventSecret?.takeIf { it.isNotEmpty() }?.also {
        // Only a non-empty secret is added here, while the open path passes the secret through
        // unchecked.
        directoryInfoUrl.appendQueryParameter("event_secret", it)
    }
    directoryInfoUrl.appendQueryParameter("short_code", password)
    return EventDownloadingActivity.buildEventDownloadingIntent(
        context,
        lightWeightEvent.oid,
        directoryInfoUrl.toString(),
        lightWeightEvent,
        metricContext
    )
}


fun openEventIntent(
    context: Context?,
    lightWeightEvent: LightWeightEvent,
    eventSecret: String?
): Intent {
    return EventOpeningActivity.buildEventOpeningIntent(
        context,
        lightWeightEvent.oid,
        lightWeightEvent.name,
        eventSecret
    )
}
