package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.pollingsdk.client.SurveyHelper

/**
 * A row under a schedule item on a guide card: an icon, a heading and description, and a button
 * that acts on the item (its map, a poll, its live Q&A).
 */
abstract class ScheduleActionViewModel {
    abstract val iconResId: Int
    abstract val heading: String?
    open val description: String? = null
    abstract val actionText: String
    /** The icon at the start of the button; 0 for none. */
    open val actionIcon: Int = 0

    abstract fun onButtonClick(view: View)

    /**
     * A null or empty url makes the tap do nothing: no activity starts.
     */
    protected fun open(context: Context, nxUrl: String?) {
        if (!TextUtils.isEmpty(nxUrl)) {
            context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl))
        }
    }

    /**
     * Strings come from ApplicationDelegate's context, not a view's, so the property initializers
     * can read them at construction, before any view exists.
     */
    protected fun getString(resId: Int): String = ApplicationDelegate.getContext().getString(resId)
}

/** Where the session takes place, with a button showing it on the map. */
class MapActionViewModel(private val session: Session) : ScheduleActionViewModel() {
    override val iconResId = R.drawable.marker
    override val heading: String? = session.locationName
    /**
     * Read once at construction, like every text of these view models.
     */
    override val actionText = getString(R.string.card_action_view_map)

    override fun onButtonClick(view: View) {
        open(view.context, NavigatorUrl.detailMapUrlWithTableNameAndOid(null, session.locationOid))
    }
}

/** A live poll of the session, with a button that opens it. */
class PollActionViewModel(private val survey: Survey, private val session: Session) : ScheduleActionViewModel() {
    override val iconResId = R.drawable.icon_polls
    override val heading: String? = survey.name
    override val description: String? = survey.surveyCaption
    override val actionText = getString(R.string.card_action_take_poll)

    override fun onButtonClick(view: View) {
        SurveyHelper(survey, session, view.context).launchSurvey()
    }
}

/**
 * The session's live Q&A: a moderator opens the moderation screen; others ask a question while
 * Q&A is active, and otherwise see the guideline and a button that does nothing.
 */
class LiveQAActionViewModel(private val state: SessionLiveQAState, private val session: Session) : ScheduleActionViewModel() {
    override val iconResId = R.drawable.icon_messages
    override val heading: String? = getString(R.string.session_detail_live_q_a_title)
    /**
     * The guideline shows only to someone who is not a moderator while Q&A is inactive, the case
     * where the button does nothing.
     */
    override val description: String? =
            if (state.isActive || state.isModerator) null else getString(R.string.session_detail_live_q_a_submission_guideline)
    /**
     * Moderator status alone picks the label; whether Q&A is active does not change it.
     */
    override val actionText = getString(
            if (state.isModerator) R.string.session_detail_live_q_a_moderator_access else R.string.session_detail_live_q_a_submit_question)

    override fun onButtonClick(view: View) {
        // A moderator goes to the moderation screen and everyone else to question submission; both
        // urls carry the session oid as session_oid.
        val url = Uri.parse(if (state.isModerator) "nx://questionsModeration" else "nx://questionSubmission").buildUpon()
                .appendQueryParameter("session_oid", session.oid)
        // Moderator comes first: a moderator reaches moderation whether or not Q&A is active.
        if (state.isModerator) {
            // With no access handler for this context, the tap does nothing.
            AccessHandler.get(view.context)?.let { NavigationHelper.openWithAccessHandler(it, url.toString(), null) }
        } else if (state.isActive) {
            // Submission also needs isModerator=false and the url that questions are posted to.
            url.appendQueryParameter("isModerator", "false")
                    .appendQueryParameter("post_question_url", state.postQuestionUrl)
            open(view.context, url.toString())
        }
    }
}

/** The session's live Q&A state from the live Q&A service (blocks: not on the main thread). */
fun checkLiveQAResult(uri: CompassUriBuilder): HttpResult =
        CompassHttpClient.getInstance().get(uri.toString(), null, null).waitForResponse()
