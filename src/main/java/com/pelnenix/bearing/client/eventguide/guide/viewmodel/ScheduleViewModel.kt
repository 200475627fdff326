/*
 * Turns one cursor row of schedule data into display-ready fields. It parses the start and end
 * timestamps in the selected event's time zone, formats a weekday and times, and looks up a linked
 * session or schedule item by oid. All of this work runs in the constructor, so the cursor must
 * already sit on the wanted row. Instances sort by start time and then by name, decide whether the
 * location shows from the display mode, and open a detail page for whichever linked record was
 * found.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.date.DateUtility
import com.pelnenix.util.getStringValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduleViewModel(
        cursor: Cursor,
        val showDayOfWeek: Boolean = true,
        private val locationDisplayMode: LocationDisplayMode = LocationDisplayMode.ALWAYS,
        // Whether padding needs to be added to the bottom.
        var needBottomPadding: Boolean = true
) : ItemsRandomizer.Identifiable, Comparable<ScheduleViewModel> {

    private val startDatetime: Date
    private val endDatetime: Date

    override val id: String

    val dayOfWeek: String

    val startTime: String
    val endTime: String

    val name: String

    val locationName: String

    private val locationOid: String

    var session: Session? = null
        private set

    private var scheduleItem: ScheduleItem? = null

    init {
        val startDatetimeStr = getStringValue(cursor, "start_datetime")
        val endDatetimeStr = getStringValue(cursor, "end_datetime")

        // Stored timestamps are parsed with this exact pattern and read in the event's zone rather
        // than the device's, so the shown clock times are the event's local times.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        dateFormat.timeZone = Event.getSelectedEventTimeZone()
        startDatetime = dateFormat.parse(startDatetimeStr)
        endDatetime = dateFormat.parse(endDatetimeStr)

        // Uses the same event zone so the weekday matches the parsed instant's local day there.
        val simpleDateFormat = SimpleDateFormat("EEE", Locale.getDefault())
        simpleDateFormat.timeZone = Event.getSelectedEventTimeZone()
        dayOfWeek = simpleDateFormat.format(startDatetime)

        // eventTimeFormat builds a new formatter on each access, so each of these calls reads the
        // device's 12/24-hour setting.
        startTime = DateUtility.formatDate(startDatetime, eventTimeFormat)
        endTime = DateUtility.formatDate(endDatetime, eventTimeFormat)

        id = getStringValue(cursor, "oid")
        name = getStringValue(cursor, "name")
        locationName = getStringValue(cursor, "location_name")
        locationOid = getStringValue(cursor, "location_oid")

        // An empty activity oid skips the database lookup and leaves session null.
        val activityOid = getStringValue(cursor, "activity_oid")
        if (activityOid.isNotEmpty()) {
            session = Session.findFirstByCriteria(Session::class.java,
                    "oid = ?", activityOid)
        }

        // Likewise, an empty schedule item oid leaves scheduleItem null.
        val scheduleItemOid = getStringValue(cursor, "schedule_item_oid")
        if (scheduleItemOid.isNotEmpty()) {
            scheduleItem = ScheduleItem.findFirstByCriteria(ScheduleItem::class.java,
                    "oid = ?", scheduleItemOid)
        }
    }

    fun navigateToDetailPage(view: View) {
        val url = Uri.parse("nx://detail")
                .buildUpon()

        // A linked session takes precedence over a schedule item. If neither was found, the URL
        // carries no query parameters and the intent is still built and started.
        if (session != null) {
            url.appendQueryParameter("tableName", "activities")
                    .appendQueryParameter("oid", session?.oid)
        } else if (scheduleItem != null) {
            url.appendQueryParameter("tableName", "schedule_items")
                    .appendQueryParameter("oid", scheduleItem?.oid)
        }

        val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url.toString())
        view.context.startActivity(intent)
    }

    val isShowingLocation: Boolean
        get() {
            // An empty location name hides the location in every mode. Under SHOW_IF_NOT_MAP, name
            // "Hall A" with an empty location oid shows, while the same name with a location oid
            // does not.
            var showLocation = false
            if (!TextUtils.isEmpty(locationName)) {
                when (locationDisplayMode) {
                    ScheduleViewModel.LocationDisplayMode.NONE -> showLocation = false
                    ScheduleViewModel.LocationDisplayMode.ALWAYS -> showLocation = true
                    ScheduleViewModel.LocationDisplayMode.SHOW_IF_NOT_MAP -> showLocation = TextUtils.isEmpty(locationOid)
                }

            }
            return showLocation
        }

    /**
     * Obtain time format based on user's selected device time format (12 or 24 hour) for schedule
     * items and events
     *
     * @return SimpleDateFormat for time in the selected event's time zone
     */
    private val eventTimeFormat: SimpleDateFormat
        get() {
            val timeFormatPattern: SimpleDateFormat
            // Follows the device setting: 14:05 renders as "14:05" in 24-hour mode, or as "2:05
            // PM" in an English locale.
            if (DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
                timeFormatPattern = SimpleDateFormat("HH:mm", Locale.getDefault())
            } else {
                timeFormatPattern = SimpleDateFormat("h:mm a", Locale.getDefault())
            }

            timeFormatPattern.timeZone = Event.getSelectedEventTimeZone()

            return timeFormatPattern
        }

    /**
     * Ties on start instant fall back to name order, so items starting together sort
     * alphabetically. The result is 0 only when both start and name match.
     */
    override fun compareTo(other: ScheduleViewModel): Int {
        if (this.startDatetime == other.startDatetime) {
            return this.name.compareTo(other.name)
        }
        return this.startDatetime.compareTo(other.startDatetime)
    }

    /**
     * Read only by isShowingLocation.
     */
    enum class LocationDisplayMode {
        ALWAYS,
        SHOW_IF_NOT_MAP,
        NONE
    }
}
