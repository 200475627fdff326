/*
 * Fetches the currently selected event from the server and stores it locally as one sync task.
 * sync chooses the preview or production path, both build the same event fetch URL, and
 * updateEvent runs the request inside a work block. On a JSON reply, updateEvent saves the opened
 * event, a hidden-events setting and the event, then notifies content observers. The replyTo
 * messenger is set per sync call and receives the done message on each handled path. A shared
 * AtomicBoolean lets interrupt() make the next checkInterrupt throw.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync

import android.os.Messenger
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import org.json.JSONException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The interrupt flag comes from outside and is only set, never cleared, here. Once it is set,
 * every later sync call throws after dispatching its work.
 */
class EventSync(private val interrupt: AtomicBoolean) : ISyncTask {

    /**
     * Kept in a field because the work block in updateEvent sends the done message using it. A
     * later sync call overwrites it.
     */
    private var replyTo: Messenger? = null

    override fun sync(){
        sync(null)
    }

    override fun sync(replyTo: Messenger?) {
        this.replyTo = replyTo
        val event = Event.getSelectedEvent()
        // With no selected event, nothing is fetched and done is sent at once.
        if (event == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo)
        } else if (event.isPreview) {
            syncPreviewEvent(event)
        } else {// Sync production event.
            syncEvent(event)
        }
        // This runs after the work has been dispatched, so an interrupt still throws
        // InterruptedException even though a done message may already have been sent.
        checkInterrupt()
    }

    override fun interrupt() {
        interrupt.set(true)
    }

    private fun getEventSyncUrlBuilder(event: Event): CompassUriBuilder {
        // Both paths use the event fetch URL with the event oid appended as a path segment and
        // timeframe=timeline.
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                .appendPath(event.oid)
                .appendQueryParameter("timeframe", "timeline")
    }

    private fun syncPreviewEvent(event: Event) {
        // Users who cannot preview events get a done message without any request being made.
        if (!User.getInstance().canPreviewEvents()) {
            SyncTaskHelper.sendDoneMessage(this, replyTo)
            return
        }

        val uriString = getEventSyncUrlBuilder(event).appendQueryParameter("preview", "preview").toString()

        // When there is no token info, the token is null and no Access-Token header is added.
        updateEvent(uriString, "has_hidden_events_in_preview", User.getInstance().getAppAccessTokenInfo()?.accessToken)
    }

    private fun syncEvent(event: Event) {
        val uriString = getEventSyncUrlBuilder(event).toString()

        updateEvent(uriString, "has_hidden_events_in_public")
    }

    /**
     * appSettingName chooses where the reply's "has_hidden_events" value is saved: the preview
     * name or the public name.
     */
    private fun updateEvent(uriString: String, appSettingName: String, accessToken: String? = null) {
        work("updateEvent") {
            val request = CompassHttpClient.getInstance().get(uriString, null, null)

            if (accessToken != null) {
                // If headers() returns null, the token is silently not sent.
                request.headers()?.put("Access-Token", accessToken)
            }

            val result = request.waitForResponse()

            if (result is JsonHttpResult) {
                try {
                    // A reply without an "event" object throws a JSONException, which is caught
                    // below so that done is still sent.
                    val eventJSON = result.json?.getJSONObject("event")
                    OpenedEvent(eventJSON).save()
                    val event = Event.fromJSON(eventJSON)
                    event.updatedBy = "S"

                    AppSetting.saveSettingValueForName(result.json?.optString("has_hidden_events"), appSettingName)

                    // The event is saved and observers are notified only when updateSelectedEvent
                    // returns true. The OpenedEvent and the setting above are saved either way.
                    if (Event.updateSelectedEvent(event)) {
                        event.save()
                        val eventUri = AppContentProvider.getEventUri(event)
                        val context = ApplicationDelegate.getContext()
                        context.contentResolver.notifyChange(eventUri, null)
                    }
                } catch (e: JSONException) {
                    CCLogger.error(TAG, "updateEvent", "Error converting json to event object - $result", e)
                }

            } else if (result is ErrorHttpResult) {
                CCLogger.error(TAG, "updateEvent", "Authentication failure updating headers for access token", result.error?.exception)
            }

            // This is reached after success, a JSON error or an HTTP error alike, so the caller
            // hears back in each of these cases.
            SyncTaskHelper.sendDoneMessage(this@EventSync, replyTo)
        }
    }

    fun checkInterrupt() {
        if (interrupt.get()) {
            throw InterruptedException()
        }
    }

    companion object {

        private val TAG = "EventSync"
    }
}
