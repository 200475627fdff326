package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Live Q&A question form of a session: the user writes a question and sends it to the
 * session's question url (argument "post_question_url", from the session's Live Q&A state). While
 * it is sent the button is off and a progress dialog (tag "progressDialogTag") shows;
 * submitQuestion takes it from there.
 */
class SessionLiveQAAskQuestionFragment : Fragment() {

    val postQuestionUrl: String?
        get() = arguments?.getString("post_question_url")

    private var questionField: EditText? = null
    private var submitButton: Button? = null
    private var submission: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.session_liveqa_ask_question_layout, container, false)
        questionField = view.findViewById(R.id.liveqa_question_text) as EditText
        submitButton = view.findViewById(R.id.liveqa_question_submit) as Button
        submitButton?.setOnClickListener { submit() }
        return view
    }

    private fun submit() {
        // A missing view or text becomes "", so blank input is ignored just like a missing
        // activity.
        val question = questionField?.text?.toString()?.trim().orEmpty()
        val activity = activity
        if (question.isEmpty() || activity == null) {
            return
        }
        // The button is turned off before the launch so a second tap cannot send the question
        // twice; enableSubmitButton turns it back on.
        submitButton?.isEnabled = false
        ProgressDialogFragment().show(activity.supportFragmentManager, "progressDialogTag")
        // GlobalScope outlives the fragment, so the job is kept here and cancelled in onDestroy.
        submission = GlobalScope.launch(Dispatchers.Main) { submitQuestion(question) }
    }

    fun enableSubmitButton() {
        submitButton?.isEnabled = true
    }

    override fun onDestroy() {
        submission?.cancel()
        super.onDestroy()
    }

    /** The spinner shown while the question is sent. */
    class ProgressDialogFragment : ThemedProgressDialogFragment() {
        init {
            // Not cancelable, so the user cannot dismiss the spinner while the question is being
            // sent.
            isCancelable = false
        }
    }
}
