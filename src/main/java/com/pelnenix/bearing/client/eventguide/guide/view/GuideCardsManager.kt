/*
 * Picks the guide cards for the selected event by its phase, builds each one through
 * GuideCardsProvider, and drops any card whose id is still the default -1. The three private lists
 * are getters, so every getCards call asks the provider again. When no event is selected, the
 * result is an empty list.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.model.Event

import java.io.IOException
import java.text.ParseException

object GuideCardsManager {

    @Throws(IOException::class, ParseException::class)
    fun getCards(): MutableList<GuideCard> {
        // The getters run only inside this block, so an IOException or ParseException from the
        // provider reaches the caller of getCards rather than being caught here.
        return Event.getSelectedEvent()?.run {
            (when {
                // hasEnded is tested before hasStarted, so an event for which both hold gets the
                // after list, and the before list applies only when neither holds.
                hasEnded() -> afterCards
                hasStarted() -> duringCards
                else -> beforeCards
            }).filter { it.id != -1 }.toMutableList()
        } ?: mutableListOf()
    }

    private val beforeCards: List<GuideCard>
        @Throws(IOException::class, ParseException::class)
        get() = listOf(
                GuideCardsProvider.get(R.id.happening_now_card),
                GuideCardsProvider.get(R.id.up_next_card),
                GuideCardsProvider.get(R.id.featured_speakers_card),
                GuideCardsProvider.get(R.id.featured_sessions_card),
                GuideCardsProvider.get(R.id.featured_sponsors_card))

    private val duringCards: List<GuideCard>
        @Throws(IOException::class, ParseException::class)
        get() = listOf(
                GuideCardsProvider.get(R.id.happening_now_card),
                GuideCardsProvider.get(R.id.up_next_card),
                GuideCardsProvider.get(R.id.event_survey_card),
                GuideCardsProvider.get(R.id.featured_speakers_card),
                GuideCardsProvider.get(R.id.featured_sessions_card),
                GuideCardsProvider.get(R.id.featured_sponsors_card))

    private val afterCards: List<GuideCard>
        @Throws(IOException::class, ParseException::class)
        get() = listOf(
                GuideCardsProvider.get(R.id.happening_now_card),
                GuideCardsProvider.get(R.id.up_next_card),
                GuideCardsProvider.get(R.id.event_survey_card),
                GuideCardsProvider.get(R.id.featured_speakers_card),
                GuideCardsProvider.get(R.id.featured_sessions_card),
                GuideCardsProvider.get(R.id.featured_sponsors_card))
}
