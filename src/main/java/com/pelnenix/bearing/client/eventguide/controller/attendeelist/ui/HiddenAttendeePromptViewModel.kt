package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.arch.lifecycle.ViewModel
import android.view.View
import android.widget.Toast

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The view model for displaying the prompt to make yourself visible to the attendee list.
 */
open class HiddenAttendeePromptViewModel : ViewModel(), CoroutineScope {
	/**
	 * The single parent job ties every coroutine launched here to this view model, so cancelling
	 * it in onCleared stops them all.
	 */
	private val job: Job = Job()
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job

	/**
	 * Makes the current attendee visible on the attendee list of the given event,
	 * or shows a connection failure toast when the network is unavailable.
	 */
	fun makeMeVisible(
		eventOid: String,
		makeMeVisibleButton: View,
		progressBar: View?
	) {
		// Checked before any request is built, so offline taps only show a toast and the button
		// and progress bar are left untouched.
		if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
			Toast.makeText(
				ApplicationDelegate.getContext(),
				R.string.universal_connection_failure,
				Toast.LENGTH_LONG
			)
				.show()
			return
		}

		val callback =
			VisibilityCallback(
				makeMeVisibleButton,
				progressBar
			)
		// Passing this view model as the scope means the visibility request runs under the job
		// that onCleared cancels.
		AttendeeVisibilityRequest(eventOid, callback)
			.toggleShowOnAttendeeList(
				true,
				this
			)
	}

	override fun onCleared() {
		super.onCleared()
		job.cancel()
	}
}
