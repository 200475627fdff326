package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.view.View
import android.widget.Toast

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest

/**
 * Keeps the prompt's button and progress bar in step with a visibility request: the button is
 * disabled and the progress shown while it runs; once the attendee is visible the button goes.
 */
class VisibilityCallback(
    private val makeMeVisibleButton: View,
    private val progressBar: View?
) : AttendeeVisibilityRequest.Callback {

    override fun onRequestStarted() {
        // The button is disabled so a second request cannot start while one runs.
        makeMeVisibleButton.isEnabled = false
        progressBar?.visibility = View.VISIBLE
    }

    override fun onRequestFinished(visible: Boolean) {
        progressBar?.visibility = View.GONE
        makeMeVisibleButton.isEnabled = true
        // The button goes only once the attendee is visible; otherwise it stays for another try.
        makeMeVisibleButton.visibility = if (visible) View.GONE else View.VISIBLE
    }

    override fun onRequestFailed() {
        progressBar?.visibility = View.GONE
        makeMeVisibleButton.isEnabled = true
        // On failure the button stays as it was, enabled again so the user can retry.
        Toast.makeText(makeMeVisibleButton.context, R.string.universal_connection_failure, Toast.LENGTH_LONG).show()
    }
}
