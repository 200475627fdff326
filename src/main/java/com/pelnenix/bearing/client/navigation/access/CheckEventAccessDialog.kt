/*
 * Builds an alert dialog with one text field for the event's access code; its positive button
 * hands the typed code to checkEventPassword together with the event, the downloaded flag and the
 * metric context that newInstance stored in the arguments. The check runs on a scope held by the
 * fragment, and its answer comes back through an anonymous CheckPasswordDelegate. On a refusal the
 * delegate shows a toast and a fresh instance of this dialog with the same arguments, so each
 * retry happens in a new dialog. On success it starts the returned intent from the activity
 * captured at click time.
 */
package com.pelnenix.bearing.client.navigation.access

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.EditText
import android.widget.Toast
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Asks for the access code of a locked event (the search text did not open it) and checks it
 * with [checkEventPassword]: a right code opens or downloads the event, a wrong one asks again.
 */
class CheckEventAccessDialog : DialogFragment() {

    // Not tied to the dialog: it is gone (dismissed by its button) before the check answers.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both the arguments and the event are required, so a dialog not made through newInstance
        // throws here.
        val event = arguments!!.getParcelable<LightWeightEvent>(ARG_EVENT)!!
        // The field is made anew each time the dialog is created, and its text is read only when
        // the positive button is clicked.
        val codeField = EditText(activity)
        codeField.setHint(R.string.event_access_dialog_hint)
        // The cancel button has no listener and only closes the dialog.
        return AlertDialog.Builder(activity)
                .setTitle(R.string.event_access_dialog_title)
                .setMessage(getString(R.string.event_access_dialog_message, event.name))
                .setView(codeField)
                .setPositiveButton(R.string.event_access_dialog_open) { _, _ -> check(event, codeField.text.toString()) }
                .setNegativeButton(R.string.event_access_dialog_cancel, null)
                .create()
    }

    private fun check(event: LightWeightEvent, code: String) {
        // The activity and fragment manager are captured before the check starts, so the callbacks
        // can still use them after this dialog is gone. If the fragment is already detached, the
        // click does nothing.
        val context = activity ?: return
        val fragmentManager = fragmentManager ?: return
        val isDownloaded = arguments!!.getBoolean(ARG_DOWNLOADED)
        // The cast is to a nullable type because newInstance may store a null metric context,
        // which then stays null instead of failing.
        val metric = arguments!!.getSerializable(ARG_METRIC_CONTEXT) as TrackedParameterContext?
        checkEventPassword(context, code, event, isDownloaded, scope, object : CheckPasswordDelegate {
            override val metricContext: TrackedParameterContext? = metric

            // No progress is shown, since the dialog has already closed.
            override fun startProgress() {}

            override fun stopProgress() {}

            override fun onError(response: ErrorHttpResult) {
                Toast.makeText(context, R.string.event_access_dialog_wrong_code, Toast.LENGTH_LONG).show()
                // Retries with a new dialog holding the same event, metric and downloaded flag,
                // shown without a tag.
                newInstance(event, metric, isDownloaded).show(fragmentManager, null)
            }

            override fun onSucess(intent: Intent) {
                context.startActivity(intent)
            }
        })
    }

    companion object {
        private const val ARG_EVENT = "event"
        private const val ARG_METRIC_CONTEXT = "metric_context"
        private const val ARG_DOWNLOADED = "is_downloaded"

        /**
         * Lets Java callers write CheckEventAccessDialog.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(event: LightWeightEvent, metricContext: TrackedParameterContext?, isDownloaded: Boolean): CheckEventAccessDialog {
            val dialog = CheckEventAccessDialog()
            dialog.arguments = Bundle().apply {
                putParcelable(ARG_EVENT, event)
                putSerializable(ARG_METRIC_CONTEXT, metricContext)
                putBoolean(ARG_DOWNLOADED, isDownloaded)
            }
            return dialog
        }
    }
}
