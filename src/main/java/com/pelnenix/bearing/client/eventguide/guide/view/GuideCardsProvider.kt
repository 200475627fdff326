/*
 * Builds the cards of the event guide screen on demand from a card resource id. get() picks the
 * branch for that id and calls one of the query helpers below, which read from the content
 * resolver or the model classes. A branch fills in a card only when its data is present, and
 * otherwise the default card is returned. The helpers that depend on time format the current
 * moment in the selected event's time zone. Footer and inline actions are lambdas that start an
 * activity from an nx URL when the clicked view's context is available, and nothing is cached
 * between calls.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.text.TextUtils
import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PollActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SettingsHelper
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.db.EventContentProvider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GuideCardsProvider {

    /**
     * Returns the default-constructed GuideCard when the id matches no branch or when the branch's
     * data is empty or absent, so callers get a card object in every case.
     */
    fun get(cardId: Int): GuideCard {
        // Stays as the result unless a branch replaces it, which covers unknown ids and empty
        // query results.
        var card = GuideCard()

        when (cardId) {
            // -- Esoteric Cards -----------------------------------------------------
            R.id.feature_flags_card -> {
                // Built unconditionally with no data lookup, and its footer opens the debug
                // feature flags screen through a fixed nx URL.
                card = GuideCard(
                        cardId,
                        header = "Feature Flags",
                        footer = "Edit feature flags",
                        footerAction = {
                            val url = "nx://debugFeatureFlags"
                            it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, url))
                        })
                card.addContent(BaseContent(R.layout.guide_card_simple_text_content, mapOf(
                        41 to "Click footer to setup feature flags.")))
            }

                    888 -> {
                // Static card that stacks three content kinds: a text block, a three-item vertical
                // list and a fifteen-item horizontal list. It queries nothing.
                card = GuideCard(cardId, header = "Combo Card")
                card.addContent(BaseContent(R.layout.guide_card_simple_text_content, mapOf(
                        41 to "Combo Contents")))
                card.addContent(VerticalListContent(R.layout.guide_card_simple_vertical_list_item, 41, listOf(
                        "Vertical Item 1",
                        "Vertical Item 2",
                        "Vertical Item 3")))
                card.addContent(HorizontalListContent(R.layout.guide_card_simple_horizontal_list_item, 41, listOf(
                        "Item 1",
                        "Item 2",
                        "Item 3",
                        "Item 4",
                        "Item 5",
                        "Item 6",
                        "Item 7",
                        "Item 8",
                        "Item 9",
                        "Item 10",
                        "Item 11",
                        "Item 12",
                        "Item 13",
                        "Item 14",
                        "Item 15")))
            }

                                        R.id.featured_sessions_card -> {
                val featuredSessions = getFeaturedSessions()
                // With no featured sessions that are still running or upcoming, the default card
                // is kept and this card is not built.
                if (featuredSessions.isNotEmpty()) {
                    card = GuideCard(
                            cardId,
                            header = getString(R.string.card_featured_sessions_header),
                            footer = getString(R.string.card_featured_sessions_footer),
                            footerAction = {
                                val url = CompassUriBuilder()
                                url.encodedPath("nx://activities")
                                url.appendQueryParameter("tab", R.id.schedule_tab.toString())
                                it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, url.toString()))
                            })
                    // Every featured session is passed to ItemsRandomizer.randomize with a count
                    // of 3, rather than only the first rows of the query.
                    card.addContent(VerticalListContent(R.layout.guide_card_schedule_base, 47, ItemsRandomizer.randomize(featuredSessions, 3)))
                }
            }

                                        R.id.happening_now_card -> {
                val happeningNowSchedules = getHappeningNowSchedules()
                // Exactly one current session shows that session with its poll actions below it.
                // getPollActions may return an empty list, and then the list section has no rows.
                if (happeningNowSchedules.size == 1) {
                    card = GuideCard(cardId, header = getString(R.string.card_happening_now_header))
                    card.addContent(BaseContent(R.layout.guide_card_schedule_base, 47, happeningNowSchedules[0]))
                    card.addContent(VerticalListContent(R.layout.guide_card_schedule_action, 47, getPollActions(happeningNowSchedules[0]), false))
                } else if (happeningNowSchedules.size > 1) {
                    // With two or more concurrent sessions none is singled out, and the user is
                    // sent to their schedule instead. The URL is resolved once, against the event
                    // selected when the card is built.
                    val url = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule", Event.getSelectedEvent())
                    // A single lambda serves both the footer and the inline text action, so both
                    // lead to the same screen.
                    val viewMyScheduleAction: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, url))
                    }
                    card = GuideCard(
                            cardId,
                            header = getString(R.string.card_happening_now_header),
                            footer = getString(R.string.card_happening_now_footer),
                            footerAction = viewMyScheduleAction)
                    card.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, 47, SimpleTextActionViewModel(
                            getString(R.string.card_happening_now_concurrent_text),
                            viewMyScheduleAction)))
                }
            }

                                                R.id.featured_speakers_card -> {
                val featuredSpeakers = getFeaturedSpeakers()
                if (featuredSpeakers.isNotEmpty()) {
                    card = GuideCard(
                            cardId,
                            header = getString(R.string.card_featured_speakers_header),
                            footer = getString(R.string.card_featured_speakers_footer),
                            footerAction = {
                                it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, "nx://customList?listName=Speakers&title=Speakers"))
                            })
                    card.addContent(VerticalListContent(R.layout.guide_card_person_base, 47, ItemsRandomizer.randomize(featuredSpeakers, 3, false)))
                }
            }

                                                R.id.up_next_card -> {
                val upNextSchedules = getUpNextSchedules()
                // Concurrency is detected only from the first two entries, so the soonest item
                // must come first in the helper's sort order. For example, two sessions both
                // starting at 10:00 give the text card, while 10:00 and 11:00 show the 10:00
                // session alone.
                if (upNextSchedules.size > 1 && upNextSchedules[0].startTime == upNextSchedules[1].startTime) {
                    val url = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule", Event.getSelectedEvent())
                    val viewMyScheduleAction: (View) -> Unit = {
                        it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, url))
                    }
                    card = GuideCard(
                            cardId,
                            header = getString(R.string.card_up_next_header),
                            footer = getString(R.string.card_up_next_footer),
                            footerAction = viewMyScheduleAction)
                    card.addContent(BaseContent(R.layout.guide_card_simple_text_action_content, 47, SimpleTextActionViewModel(
                            getString(R.string.card_up_next_concurrent_text),
                            viewMyScheduleAction)))
                } else if (upNextSchedules.size > 0) {
                    // Reached for one upcoming item, or for several whose first two start at
                    // different times. An empty list keeps the default card.
                    val currentSchedule = upNextSchedules[0]
                    card = GuideCard(cardId, header = getString(R.string.card_up_next_header))
                    card.addContent(BaseContent(R.layout.guide_card_schedule_base, 47, currentSchedule))
                    val session = currentSchedule.session
                    // A map action is added only when the session has a non-empty location oid.
                    // Bottom padding is turned off on the schedule view model only in that case,
                    // because an action row then follows it.
                    if (session != null && !TextUtils.isEmpty(session.locationOid)) {
                        currentSchedule.needBottomPadding = false
                        card.addContent(BaseContent(R.layout.guide_card_schedule_action, 47, MapActionViewModel(session)))
                    }
                }
            }

                                                R.id.featured_sponsors_card -> {
                val featuredSponsors = getFeaturedSponsors()
                if (featuredSponsors.isNotEmpty()) {
                    card = GuideCard(
                            cardId,
                            header = getString(R.string.card_featured_sponsors_header),
                            footer = getString(R.string.card_featured_sponsors_footer),
                            footerAction = {
                                it.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(it.context, "nx://sponsors"))
                            })
                    // With an odd count the last sponsor spans both columns so the grid has no
                    // empty cell. For example, 5 sponsors give two full rows and then one
                    // full-width item.
                    if (featuredSponsors.size % 2 == 1) {
                        featuredSponsors.last().setGridColumnSpan(2)
                    }
                    card.addContent(GridContent(R.layout.guide_card_featured_sponsors_item, 47, featuredSponsors, numberOfColumns = 2))
                }
            }

                    R.id.event_survey_card -> {
                // The card appears only when the surveyHubUrl setting is neither null nor empty.
                // The button hands that exact URL to DynamicLinkHelper.
                val surveyHubUrl = SettingsHelper.settingValueForName("surveyHubUrl")
                if (!surveyHubUrl.isNullOrEmpty()) {
                    card = GuideCard(cardId, header = getString(R.string.card_survey_hub_header))
                    card.addContent(BaseContent(R.layout.guide_card_simple_text_button_content, 47, SimpleTextButtonViewModel(
                            getString(R.string.card_survey_hub_text),
                            getString(R.string.card_survey_hub_button),
                            { view: View ->
                                DynamicLinkHelper.navigateToUrl(view.context, surveyHubUrl)
                            })))
                }
            }
                }
        return card
    }

    /**
     * Resolves through the application context, so it works without an Activity.
     */
    fun getString(resId: Int): String {
        return ApplicationDelegate.getContext().getString(resId)
    }

    fun getFeaturedSessions(): List<ScheduleViewModel> {
        val activityTracksUri = EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build()
        // The current time is formatted in the selected event's time zone, not the device's, and
        // passed as a text argument to the end_datetime comparison.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        sdf.timeZone = Event.getSelectedEventTimeZone()

        val activities = mutableListOf<ScheduleViewModel>()
        // A null cursor yields an empty list, and use closes the cursor after reading. Rows are
        // ordered by start time, then by name without regard to case.
        ApplicationDelegate.getContext().contentResolver
                .query(activityTracksUri, null, "featured = ? and end_datetime > ?", arrayOf("1", sdf.format(Date())), "start_datetime, name COLLATE NOCASE ASC")
                ?.use {
                    while (it.moveToNext()) {
                        activities.add(ScheduleViewModel(it))
                    }
                }
        return activities
    }

    /**
     * Selects the logged-in user's my-schedule items that started before now and end after now,
     * skipping items they declined. No sort order is given, so callers must not rely on the row
     * order.
     */
    fun getHappeningNowSchedules(): List<ScheduleViewModel> {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        sdf.timeZone = Event.getSelectedEventTimeZone()
        val builder = ScheduleCriteriaHelper.Builder()
                .listName("my-schedule")
                .startTimeBefore(sdf.format(Date()))
                .endTimeAfter(sdf.format(Date()))
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
        val helper = builder.onlyLoggedInUser(User.getInstance().ident).build()
        val schedules = mutableListOf<ScheduleViewModel>()
        ApplicationDelegate.getContext().contentResolver
                .query(helper.listUri, null, helper.selection, helper.selectionArgs, null)
                ?.use {
                    while (it.moveToNext()) {
                        schedules.add(ScheduleViewModel(it, showDayOfWeek = false, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.NONE))
                    }
                }
        return schedules
    }

    fun getPollActions(schedule: ScheduleViewModel): List<ScheduleActionViewModel> {
        val pollActions = mutableListOf<ScheduleActionViewModel>()

        val session = schedule.session
        // Polls are looked up only for a schedule item with a session while the selected event has
        // the POLL feature enabled. A null selected event also fails this check.
        if (session != null && Event.getSelectedEvent()?.featureEnabled(Event.Feature.POLL) == true) {
            val tags = Tag.getRelatedTagsForEntity("activities", session.oid, "name COLLATE NOCASE ASC")
            // Tag names are collected into a set, so a repeated name is passed to the survey
            // lookup only once.
            val tagValues = tags.map { it.name }.toSet()

            // One PollActionViewModel is created for each related polling survey, and each one
            // keeps the session.
            Survey.getRelatedSurveys(session, tagValues, Survey.SurveyType.POLLING).forEach {
                pollActions.add(PollActionViewModel(it, session))
            }
        }

        return pollActions
    }

    /**
     * Items starting after now, unlike the happening-now query, are sorted by the helper's sort
     * order, which the up-next card depends on.
     */
    fun getUpNextSchedules(): List<ScheduleViewModel> {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        sdf.timeZone = Event.getSelectedEventTimeZone()
        val builder = ScheduleCriteriaHelper.Builder()
                .listName("my-schedule")
                .startTimeAfter(sdf.format(Date()))
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
        val helper = builder.onlyLoggedInUser(User.getInstance().ident).build()
        val schedules = mutableListOf<ScheduleViewModel>()
        ApplicationDelegate.getContext().contentResolver
                .query(helper.listUri, null, helper.selection, helper.selectionArgs, helper.sortOrder)
                ?.use {
                    while (it.moveToNext()) {
                        // Here the view models show the day of the week and show a location when
                        // the setting is not MAP, unlike the happening-now rows.
                        schedules.add(ScheduleViewModel(it, showDayOfWeek = true, locationDisplayMode = ScheduleViewModel.LocationDisplayMode.SHOW_IF_NOT_MAP))
                    }
                }
        return schedules
    }

    fun getFeaturedSpeakers(): List<SpeakerViewModel> {
        val speakers = mutableListOf<SpeakerViewModel>()
        // Featured people are kept only when the current user may view them under group
        // restrictions.
        Person.findByCriteria(Person::class.java, "featured=?", arrayOf("1")).filter {
            GroupRestriction.isUserAllowedToViewEntity("people", it.oid)
        }.forEach {
            speakers.add(SpeakerViewModel(it))
        }
        return speakers
    }

    fun getFeaturedSponsors(): List<SponsorViewModel> {
        val sponsors = mutableListOf<SponsorViewModel>()
        // Only featured sponsors with an asset URL are returned. IFNULL treats a null asset_url as
        // empty, so those rows are excluded as well. Results are sorted by organization name
        // without regard to case.
        ApplicationDelegate.getContext().contentResolver
                .query(SponsorsContentProvider.getUri(), null, "featured = ? AND IFNULL(asset_url, '') != ''", arrayOf("1"), "organization_name COLLATE NOCASE ASC")?.use {
                    while (it.moveToNext()) {
                        sponsors.add(SponsorViewModel(it))
                    }
                }
        return sponsors
    }

}
