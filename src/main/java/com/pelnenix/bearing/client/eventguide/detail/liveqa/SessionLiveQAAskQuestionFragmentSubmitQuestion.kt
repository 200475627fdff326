package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Activity

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.withContext

/**
 * Posts the given question to Live Q&A. On success the calling Activity is given a successful
 * result and finished; otherwise the submit button is re-enabled and an error dialog is shown.
 *
 * @param question the question string
 */
suspend fun SessionLiveQAAskQuestionFragment.submitQuestion(question: String) {
	// The blocking wait runs on the IO dispatcher; execution then resumes on the caller's context
	// before the dialogs and the Activity are touched.
	val postResult: HttpResult = withContext(Dispatchers.IO) {
		CompassHttpClient
			.getInstance()
			.post(postQuestionUrl, buildJSONBody(question), null)
			.waitForResponse()
	}
	val progressDialog: SessionLiveQAAskQuestionFragment.ProgressDialogFragment? =
		activity?.supportFragmentManager?.findFragmentByTag("progressDialogTag") as SessionLiveQAAskQuestionFragment.ProgressDialogFragment?
	progressDialog?.dismiss()
	// Only 201 Created counts as success; any other status, including other 2xx codes, takes the
	// error path.
	if (postResult.statusCode == 201) {
	    // Notify the Activity of success
		activity?.setResult(Activity.RESULT_OK)
		activity?.finish()
	} else {
		// The button is re-enabled so the user can retry after the failure dialog.
		enableSubmitButton()
		AlertDialogFragment.buildAndShowDialog(
			R.string.live_q_a_question_no_connection_title,
			R.string.live_q_a_question_no_connection_message,
			android.R.string.ok,
			activity,
			null
		)
	}
}
