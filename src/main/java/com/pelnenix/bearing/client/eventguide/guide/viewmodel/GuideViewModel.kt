/*
 * Exposes the guide cards and a loading flag to the UI, loads the cards on the IO dispatcher, and
 * reports in-place card replacements through cardChangedPositions. After each load with the
 * live_qa feature on, it asks the server about the session on the happening-now card and, if live
 * Q&A is enabled, appends an action block to that card.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.databinding.ObservableBoolean
import android.databinding.ObservableField

import com.pelnenix.arch.lifecycle.ScopedViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.eventguide.guide.view.BaseContent
import com.pelnenix.bearing.client.eventguide.guide.view.GuideCardsManager
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class GuideViewModel : ScopedViewModel() {

    val loading = ObservableBoolean()
    val cards = ObservableField<MutableList<GuideCard>>()
    val cardChangedPositions = ObservableField<Set<Int>>()

    private fun getCardIndex(id: Int): Int {
        // Linear scan that returns the index of the first card with the id, or -1 when none
        // matches; it reads cards, so it depends on loadCards having set the list.
        cards.get().forEachIndexed { index, card -> if (card.id == id) return index }
        return -1
    }

    private fun getCardIndex(card: GuideCard): Int {
        return getCardIndex(card.id)
    }

    fun loadCards() {
        uiScope.launch {
            loading.set(true)
            // The list is set before loading is cleared, and checkLiveQA runs only afterwards
            // because it looks its card up in this list.
            cards.set(withContext(Dispatchers.IO) { GuideCardsManager.getCards() })
            loading.set(false)

            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                checkLiveQA()
            }
        }
    }

    fun updateCard(card: GuideCard) {
        val index = getCardIndex(card)
        if (index > -1) {
            cards.get()[index] = card
            // Only the replaced index is published; for example, replacing the card at index 2
            // sets {2}. An id that is not found leaves both fields untouched.
            cardChangedPositions.set(setOf(index))
        }
    }

    // Live Q&A
    private suspend fun checkLiveQA() {
        val index = getCardIndex(R.id.happening_now_card)
        if (index > -1) {
            val card = cards.get()[index]
            val content = card.contents[0] // NOTE: it'll fail if the order of contents change
            if (content is BaseContent && content.layoutId == R.layout.guide_card_schedule_base) {
                // If the value under key 47 is missing or of another type, or its session is null,
                // the check stops without changing anything.
                val scheduleViewModel = content.data[47] as? ScheduleViewModel ?: return
                val session = scheduleViewModel.session ?: return
                val uriBuild = CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE)
                        .appendPath(session.oid)

                val result = withContext(Dispatchers.IO) {
                    checkLiveQAResult(uriBuild)
                }
                // Only a 200 JSON result counts; a null JSON body becomes an empty object when the
                // state is built.
                if (result.statusCode == 200 && result is JsonHttpResult) {
                    val state = SessionLiveQAState(result.json ?: JSONObject())
                    if (state.isEnabled) {
                        card.addContent(BaseContent(
                                R.layout.guide_card_schedule_action,
                                47,
                                LiveQAActionViewModel(state, session)))
                        // The new block sits after the existing contents, and updateCard
                        // republishes this card's index so observers rebind it.
                        updateCard(card)
                    }

                }
            }
        }
    }
}
