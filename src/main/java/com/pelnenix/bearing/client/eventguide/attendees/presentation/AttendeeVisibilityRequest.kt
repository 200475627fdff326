package com.pelnenix.bearing.client.eventguide.attendees.presentation

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Shows or hides the signed-in attendee on an event's attendee list, then refreshes the user so
 * that User.isVisibleOnAttendeeList answers the new state. The callback hears the start and the end
 * in the caller's scope.
 */
class AttendeeVisibilityRequest(private val eventOid: String, private val callback: Callback) {

    interface Callback {
        fun onRequestStarted()
        fun onRequestFinished(visible: Boolean)
        fun onRequestFailed()
    }

    /**
     * Returns the Job so the caller can cancel it. A cancelled job calls neither onRequestFinished
     * nor onRequestFailed.
     */
    fun toggleShowOnAttendeeList(visible: Boolean, scope: CoroutineScope): Job {
        // Called at once on the caller's thread, before the request starts.
        callback.onRequestStarted()
        return scope.launch {
            val succeeded = withContext(Dispatchers.IO) {
                val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, eventOid).toString()
                val result = CompassHttpClient.getInstance()
                    .put(url, JSONObject().put("hide_on_attendee_list", !visible), null).waitForResponse()
                if (result !is ErrorHttpResult) {
                    // The user is refreshed only after a successful request, and before the
                    // callback, so the callback already sees the new state.
                    User.getInstance().updateSynchronously()
                }
                result !is ErrorHttpResult
            }
            // Runs back in the scope's context, not on IO.
            if (succeeded) callback.onRequestFinished(visible) else callback.onRequestFailed()
        }
    }
}
