/*
 * Renders one hour of a personal schedule as four quarter-hour rows, each holding the cards for
 * the schedule items in it, and keeps a current-time marker and each card's response label up to
 * date. setupView clears and marks the rows, fills them from a map of interval to items, and lays
 * out any row with several cards either stacked or spread out. That choice is kept in the shared
 * HourlyScheduleItemModel.expandedScheduleItems so it survives a rebuild. Clicks on a row's toggle
 * button switch between the two layouts, and clicks on a card open its detail screen through an nx
 * URL. update, which invalidate also runs, requests response states again and moves the time
 * marker; the zone given to setTimeZone drives both the today check and the clock.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleItemDataSourceAdapter;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItem.TimeInterval;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledRelativeLayout;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A LinearLayout that is also the click listener for every card and toggle button it creates, so
 * onClick has to tell the two kinds of view apart.
 */
public class SummaryScheduleItemView extends StyledLinearLayout implements View.OnClickListener {

    private static final String TAG = ScheduleItemDataSourceAdapter.class.getSimpleName();

    public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_schedule_item;
    /**
     * Stored as a tag on each toggle button, the state names what the next click does: EXPANDED
     * spreads that row's cards out, STACKED piles them up again.
     */
    private static enum ToggleButtonStates {
        EXPANDED, STACKED, GONE;
    }

    /**
     * inflate with a non-null root attaches the layout to this view and returns that root, so this
     * field refers to this view itself; all interval rows are looked up beneath it.
     */
    public StyledLinearLayout scheduleHourlyView;
    /**
     * Builds the nx URLs used when a card is tapped.
     */
    private MyScheduleHandler handler = new MyScheduleHandler();
    /**
     * Caches whole-dp to pixel conversions keyed by dp value, filled lazily by dpToPixels.
     */
    private SparseIntArray dpToPixels;
    /**
     * Zone for the today check in setupView and for reading the clock in updateTimeIndicator; null
     * until setTimeZone is called, and updateTimeIndicator draws nothing while it is null.
     */
    private TimeZone timeZone;
    /**
     * The row's own hour carrying the minute and second seen when setupView ran for today; null on
     * a new view until such a call, and it gates the time marker in updateTimeIndicator.
     */
    private Calendar calendar;

    /**
     * The hour layout is inflated here, so every row and card list exists before setupView or
     * update runs.
     */
    public SummaryScheduleItemView(Context context) {
        super(context, null);
        scheduleHourlyView = (StyledLinearLayout) LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        dpToPixels = new SparseIntArray();
    }

    /**
     * date and hourTitle must together parse as "yyyy-MM-dd h a" for today's rows; cardZones maps
     * each quarter-hour to its items in display order, and a null or empty list leaves that row
     * without cards.
     */
    public void setupView(String date, String hourTitle, Map<TimeInterval, List<ScheduleItem>> cardZones) {

        // Each initialize15MinuteIntervalView call also empties the row's card list and hides its
        // time marker, so calling setupView again on the same view rebuilds from scratch instead
        // of adding duplicate cards.
        HashMap<ScheduleItem.TimeInterval, StyledLinearLayout> intervalsMapping = new HashMap<>();
        intervalsMapping.put(TimeInterval.INTERVAL_00, initialize15MinuteIntervalView(TimeInterval.INTERVAL_00));
        intervalsMapping.put(TimeInterval.INTERVAL_15, initialize15MinuteIntervalView(TimeInterval.INTERVAL_15));
        intervalsMapping.put(TimeInterval.INTERVAL_30, initialize15MinuteIntervalView(TimeInterval.INTERVAL_30));
        intervalsMapping.put(TimeInterval.INTERVAL_45, initialize15MinuteIntervalView(TimeInterval.INTERVAL_45));

        // Sets calendar only when date is today; the marker itself is drawn by updateTimeIndicator
        // at the end.
        setupCurrentTimeIndicator(date, hourTitle);
        if (cardZones != null && !cardZones.isEmpty()) {

            // The shared expanded-item collection is read here and, through the layout methods,
            // written, so the whole build holds the model's lock.
            synchronized (HourlyScheduleItemModel.lock) {

                boolean isSomeExpandedCard = false;
                for (ScheduleItem.TimeInterval time : cardZones.keySet()) {

                    StyledLinearLayout timeLayoutWrapper = intervalsMapping.get(time);

                    List<ScheduleItem> schedule = cardZones.get(time);
                    if (schedule != null && schedule.size() > 0) {

                        // Whether the top-of-hour row is visible depends only on whether
                        // INTERVAL_00 holds any cards, whatever order the map yields its keys in.
                        List<ScheduleItem> topOfHour = cardZones.get(TimeInterval.INTERVAL_00);
                        if (topOfHour != null && topOfHour.size() > 0) {
                            intervalsMapping.get(TimeInterval.INTERVAL_00).setVisibility(View.VISIBLE);
                        } else {
                            intervalsMapping.get(TimeInterval.INTERVAL_00).setVisibility(View.GONE);
                        }
                        // Cards go into a RelativeLayout so they can overlap when stacked and be
                        // offset by margins when spread.
                        StyledRelativeLayout scheduleView = (StyledRelativeLayout) timeLayoutWrapper.findViewById(R.id.cc_my_schedule_item_card_list);

                        // Ids start again at 100001 for each row, so they are unique only within
                        // one card list. The plain tag holds the card's index 0, 1, 2 and so on,
                        // which the layout methods pass to findViewWithTag to reach the cards in
                        // order.
                        int i = 100001;
                        int tagIndex = 0;
                        for (ScheduleItem item : schedule) {
                            RelativeLayout scheduleItemCard = setupScheduleItemCardData(item, scheduleView);
                            // A single card of this row still in the shared expanded collection is
                            // enough to lay the whole row out spread.
                            if (HourlyScheduleItemModel.expandedScheduleItems.contains(item)) {
                                isSomeExpandedCard = true;
                            }
                            scheduleItemCard.setId(i++);
                            scheduleItemCard.setTag(tagIndex);
                            scheduleView.addView(scheduleItemCard);
                            scheduleItemCard.setOnClickListener(this);
                            tagIndex++;
                        }
                        // A lone card gets no toggle button and keeps the layout params it was
                        // inflated with. With two or more, the toggle is the last child added,
                        // which is why the layout methods treat getChildCount() - 1 as the card
                        // count.
                        if (schedule.size() > 1) {
                            scheduleView.addView(getImageButton(time, R.drawable.schedule_expand, ToggleButtonStates.EXPANDED));
                            // The spread layout runs without animation here because the new cards
                            // have not been laid out yet. Spreading puts every card of the row
                            // into the shared collection and stacking removes them, so the row's
                            // state carries over to the next rebuild.
                            if (isSomeExpandedCard) {
                                setupCardLayoutExpanded(time, scheduleView, false);
                            } else {
                                setupCardLayoutContracted(time, scheduleView);
                            }
                        }
                    }
                }
            }
        } else {
            // With no cards at all only the top-of-hour row is hidden; the 15, 30 and 45 rows stay
            // visible with their markers.
            intervalsMapping.get(TimeInterval.INTERVAL_00).setVisibility(View.GONE);
        }

        // Show the current time indicator once the views are set up
        updateTimeIndicator();
    }

    /**
     * Maps an interval to its row view; any value other than the three named cases falls back to
     * the top-of-hour row.
     */
    private StyledLinearLayout getIntervalLayout(ScheduleItem.TimeInterval time) {
        int layoutId;
        switch(time) {
            case INTERVAL_30:
                layoutId = R.id.cc_my_schedule_interval_30;
                break;
            case INTERVAL_45:
                layoutId = R.id.cc_my_schedule_interval_45;
                break;
            case INTERVAL_15:
                layoutId = R.id.cc_my_schedule_interval_15;
                break;
            default:
                layoutId = R.id.cc_my_schedule_interval_00;
        }
        return (StyledLinearLayout) scheduleHourlyView.findViewById(layoutId);
    }

    /**
     * The current minute and second are read first because setTime replaces the whole instant; the
     * parsed date and hour are then combined with them. When date is not today, calendar is left
     * as it was.
     */
    private void setupCurrentTimeIndicator(String date, String hourTitle) {
        if (DateUtility.isToday(date, getTimeZone())) {
            calendar = Calendar.getInstance(getTimeZone());
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            calendar.setTime(DateUtility.stringToDate("yyyy-MM-dd h a", String.format("%s %s", date, hourTitle), getTimeZone()));
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
        }
    }

    /**
     * The marker is drawn only while this row's hour is the current hour: calendar must be set,
     * not in the distant past per DateUtility, and in the current hour, and a time zone must be
     * present. The clock is read afresh on every call, so the marker follows the time each time
     * this runs.
     */
    public void updateTimeIndicator() {

        if ((null != calendar)
                && !DateUtility.isDistantPast(calendar.getTime())
                && DateUtility.isCurrentHour(calendar)
                && (null != getTimeZone())) {
            Calendar currentCalendar = Calendar.getInstance(getTimeZone());
            showCurrentTimeIndicator(currentCalendar);
            getTimeTillNextMarkerUpdate(currentCalendar);
        }
    }

    /**
     * Every invalidate call also runs update, so response labels are requested again and the time
     * marker is moved whenever this view is invalidated.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        update();
    }

    /**
     * Returns the milliseconds from currentCalendar to the end of its quarter-hour, working on a
     * copy so the argument is not changed. Example: at 20 minutes 10.250 seconds past the hour, if
     * that falls in INTERVAL_15, the target is minute 30, second 0, millisecond 0, giving 589750.
     */
    private long getTimeTillNextMarkerUpdate(Calendar currentCalendar) {
        Calendar nextUpdate = (Calendar) currentCalendar.clone();
        TimeInterval currentInterval = DateUtility.getTimeInterval(nextUpdate);
        int minute;
        int second;
        switch(currentInterval) {
            case INTERVAL_00:
                minute = 15;
                second = 00;
                break;
            case INTERVAL_15:
                minute = 30;
                second = 00;
                break;
            case INTERVAL_30:
                minute = 45;
                second = 00;
                break;
            // The last quarter targets minute 59, second 59 of the same hour instead of the next
            // hour's minute 0, so the target never leaves the current hour; it lands one second
            // before the hour ends.
            case INTERVAL_45:
                minute = 59;
                second = 59;
                break;
            default:
                minute = 0;
                second = 0;
        }
        nextUpdate.set(Calendar.MINUTE, minute);
        nextUpdate.set(Calendar.SECOND, second);
        // Zeroing milliseconds makes the target an exact second, so the result also drops the
        // current sub-second part.
        nextUpdate.set(Calendar.MILLISECOND, 0);
        return nextUpdate.getTimeInMillis() - currentCalendar.getTimeInMillis();
    }

    /**
     * The top-of-hour row never gets a marker here; for the other quarters the marker is shown in
     * the current row and the one in the row before it is hidden.
     */
    private void showCurrentTimeIndicator(Calendar currentCalendar) {
        TimeInterval currentInterval = DateUtility.getTimeInterval(currentCalendar);
        if (currentInterval != TimeInterval.INTERVAL_00) {
            getIntervalLayout(currentInterval).findViewById(R.id.cc_my_schedule_card_current_time_indicator).
                    setVisibility(View.VISIBLE);
            resetPreviousInterval(currentCalendar, currentInterval);
        }
    }

    /**
     * Only the 30 and 45 quarters have a row to clear. At 15 the row before is the top-of-hour
     * one, which this view never marks, so previousTime stays null and nothing changes.
     */
    private void resetPreviousInterval(Calendar currentCalendar, TimeInterval currentInterval) {
        TimeInterval previousTime = null;
        switch(currentInterval) {
            case INTERVAL_30:
                previousTime = TimeInterval.INTERVAL_15;
                break;
            case INTERVAL_45:

                // Looks two seconds ahead on a copy; when that moment already falls in
                // INTERVAL_00, the 45 row's own marker is hidden instead of the 30 row's.
                Calendar calendar = (Calendar) currentCalendar.clone();
                calendar.add(Calendar.SECOND, 2);
                previousTime = (DateUtility.getTimeInterval(calendar) == TimeInterval.INTERVAL_00)
                    ? TimeInterval.INTERVAL_45
                    : TimeInterval.INTERVAL_30;
                break;
        }

        if (null != previousTime) {
            StyledLinearLayout previousWrapper = getIntervalLayout(previousTime);
            StyledRelativeLayout cardList = (StyledRelativeLayout) previousWrapper.findViewById(R.id.cc_my_schedule_item_card_list);
            // The marker is hidden only when the earlier row has a card list view.
            if (null != cardList) {
                (previousWrapper.findViewById(R.id.cc_my_schedule_card_current_time_indicator)).setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Piles a row's cards up with small diagonal offsets and removes them from the shared expanded
     * collection. It needs at least two cards plus the toggle button; with fewer children it does
     * nothing, not even updating the button.
     */
    private void setupCardLayoutContracted(TimeInterval timeInterval, StyledRelativeLayout cardList) {
        int cardCount = cardList.getChildCount();
        if (cardCount >= 3) {
            int leftOffset = 0;
            int rightOffset = 0;
            int topOffset = 0;
            // Both start offsets depend on the card count n = cardCount - 1: 2 cards give 1, 3
            // give 2, and 4 or more give 3.
            leftOffset = (cardCount - 1 >= 5) ? 3 : (cardCount - 1 == 4) ? 3 : (cardCount - 1 == 3) ? 2 : (cardCount - 1 == 2) ? 1 : 0;
            topOffset = (cardCount-1 >= 5) ? 3 : (cardCount - 1 == 4) ? 3 : (cardCount - 1 == 3) ? 2 : (cardCount - 1 == 2) ? 1 : 0;

            // Walks from the last card down to card 0 and brings each to front in turn, so card 0
            // ends on top; the toggle button is brought above all of them afterwards.
            for (int i = cardCount - 2; i >= 0; i--) {
                RelativeLayout scheduleCard = (RelativeLayout) cardList.findViewWithTag(i);
                // Remove this schedule item from model as it is now contracted
                ScheduleItem item = (ScheduleItem) scheduleCard.getTag(R.id.cc_my_schedule_card_schedule_item);
                HourlyScheduleItemModel.expandedScheduleItems.remove(item);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Only cards 0 to 3 step the offsets: after each, left and top shrink by one and
                // right grows by one. Cards above index 3 reuse the starting offsets, so they sit
                // exactly behind card 3. Example with 6 cards and offsets of 3: cards 5, 4 and 3
                // get left 3, top 3, right 0; card 2 gets 2, 2, 1; card 1 gets 1, 1, 2; card 0
                // gets 0, 0, 3.
                if (i <= 3) {

                    int leftMarginInDp = leftOffset;
                    int topMarginInDp = topOffset;
                    int rightMarginInDp = rightOffset;

                    rightOffset++;
                    leftOffset--;
                    topOffset--;

                    // Each offset step is the pixel size of one whole dp doubled, so an offset of
                    // 3 becomes twice the truncated pixel count of 3 dp.
                    int leftMargin = dpToPixels(leftMarginInDp) * 2;
                    layoutParams.leftMargin = leftMargin;
                    int topMargin = dpToPixels(topMarginInDp) * 2;
                    layoutParams.topMargin = topMargin;
                    int rightMargin = dpToPixels(rightMarginInDp) * 2;
                    layoutParams.rightMargin = rightMargin;

                } else {

                    int leftMarginInDp = leftOffset;
                    int topMarginInDp = topOffset;
                    int rightMarginInDp = rightOffset;

                    int leftMargin = dpToPixels(leftMarginInDp) * 2;
                    layoutParams.leftMargin = leftMargin;
                    int topMargin = dpToPixels(topMarginInDp) * 2;
                    layoutParams.topMargin = topMargin;
                    int rightMargin = dpToPixels(rightMarginInDp) * 2;
                    layoutParams.rightMargin = rightMargin;
                }

                scheduleCard.bringToFront();
                scheduleCard.setLayoutParams(layoutParams);
            }

            // The toggle is found by its fixed id within this card list only; it gets the expand
            // icon and the EXPANDED state so the next click spreads the row out.
            ImageButton imageButton = (ImageButton) cardList.findViewById(R.id.cc_my_schedule_card_animate_button);
            imageButton.setBackgroundResource(R.drawable.schedule_expand);
            imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
            imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.EXPANDED);
            cardList.bringChildToFront(imageButton);
        }
    }

    /**
     * Spreads a row's cards into a column, card i placed i card heights below the top, and adds
     * each item to the shared expanded collection without duplicates. With animate the margins
     * slide over 200 ms; without it the change is applied later from a posted Runnable.
     */
    private void setupCardLayoutExpanded(final TimeInterval timeInterval, final StyledRelativeLayout cardList, boolean animate) {

        int cardCount = cardList.getChildCount();
        List<Animator> animations = new ArrayList<Animator>();
        for (int i = 0; i < (cardCount - 1); i++) {

            final RelativeLayout scheduleItemCard = (RelativeLayout) cardList.findViewWithTag(i);

            // Add this schedule item to model as it is now expanded
            final ScheduleItem item = (ScheduleItem) scheduleItemCard.getTag(R.id.cc_my_schedule_card_schedule_item);
            if (!HourlyScheduleItemModel.expandedScheduleItems.contains(item)) {
                HourlyScheduleItemModel.expandedScheduleItems.add(item);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;

            final int cardHeightMultiplier = i;
            if (animate) {
                // Uses the card's current height, so this branch relies on the cards already being
                // laid out, as they are when the toggle is tapped.
                layoutParams.topMargin = scheduleItemCard.getHeight() * i;
                RelativeLayout.LayoutParams existingLayoutParams = (RelativeLayout.LayoutParams) scheduleItemCard.getLayoutParams();
                // The new params only supply the target margins; the card keeps its existing
                // params object, which the animators change step by step.
                animations.addAll(getMarginAnimation(scheduleItemCard, existingLayoutParams, layoutParams));
            } else {
                final RelativeLayout.LayoutParams toParams = layoutParams;
                // A newly added card still reports a height of 0, so the height is read in a
                // Runnable posted to the card to run later rather than now.
                scheduleItemCard.post(new Runnable() {
                    public void run() {
                        toParams.topMargin = scheduleItemCard.getHeight() * cardHeightMultiplier;
                        scheduleItemCard.setLayoutParams(toParams);
                    }
                });
            }
        }

        ImageButton imageButton = (ImageButton) cardList.findViewById(R.id.cc_my_schedule_card_animate_button);
        imageButton.setBackgroundResource(R.drawable.schedule_contract);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        // The button now shows the contract icon and the STACKED state, so the next click piles
        // the row up again.
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.STACKED);

        if (animate) {
            AnimatorSet animatorSet = new AnimatorSet();
            // The margin animators of all cards in the row play together.
            animatorSet.playTogether(animations);
            animatorSet.setDuration(200);
            animatorSet.start();
        }
    }

    /**
     * Converts a whole dp value to pixels with the display density, truncated to int, and caches
     * it per value. indexOfKey is checked rather than relying on get, because a cached result of 0
     * is valid and get also returns 0 for a missing key.
     */
    private int dpToPixels(int i) {
        if (dpToPixels.indexOfKey(i) >= 0) {
            return dpToPixels.get(i);
        }
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getResources().getDisplayMetrics());
        dpToPixels.put(i, pixels);
        return pixels;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Builds a row's toggle button: a fixed id, clicks routed to onClick, tags for its row and
     * next state, and pinned to the bottom right of the card list so it stays put whatever margins
     * the cards take.
     */
    private ImageButton getImageButton(ScheduleItem.TimeInterval timeInterval, int resourceId, ToggleButtonStates state) {
        ImageButton imageButton = new ImageButton(getContext());

        imageButton.setId(R.id.cc_my_schedule_card_animate_button);
        imageButton.setBackgroundResource(resourceId);
        imageButton.setContentDescription(getContext().getText(R.string.description_my_schedule_expand_contract));
        imageButton.setOnClickListener(this);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        imageButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, state);
        imageButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        imageButton.setLayoutParams(layoutParams);

        return imageButton;
    }

    /**
     * Resets one quarter-hour row and returns it. The top row keeps its quarter marker INVISIBLE,
     * so it takes space without drawing; the 30 row shows the half-hour marker instead; the 15 and
     * 45 rows show the quarter marker.
     */
    private StyledLinearLayout initialize15MinuteIntervalView(ScheduleItem.TimeInterval interval) {
        int layoutResource = R.id.cc_my_schedule_interval_00;
        int quarterIntervalMarkerVisibility = View.VISIBLE;
        int halfIntervalMarkerVisibility = View.GONE;
        switch (interval) {
            case INTERVAL_00:
                quarterIntervalMarkerVisibility = View.INVISIBLE;
                break;
            case INTERVAL_15:
                layoutResource = R.id.cc_my_schedule_interval_15;
                break;
            case INTERVAL_30:
                layoutResource = R.id.cc_my_schedule_interval_30;
                quarterIntervalMarkerVisibility = View.GONE;
                halfIntervalMarkerVisibility = View.VISIBLE;
                break;
            case INTERVAL_45:
                layoutResource = R.id.cc_my_schedule_interval_45;
                break;
        }

        StyledLinearLayout timeLayoutWrapper = (StyledLinearLayout) scheduleHourlyView.findViewById(layoutResource);
        timeLayoutWrapper.findViewById(R.id.cc_my_schedule_item_card_15_minute_marker).setVisibility(quarterIntervalMarkerVisibility);
        timeLayoutWrapper.findViewById(R.id.cc_my_schedule_item_card_30_minute_marker).setVisibility(halfIntervalMarkerVisibility);
        timeLayoutWrapper.findViewById(R.id.cc_my_schedule_card_current_time_indicator).setVisibility(View.INVISIBLE);
        StyledRelativeLayout scheduleView = (StyledRelativeLayout) timeLayoutWrapper.findViewById(R.id.cc_my_schedule_item_card_list);
        // Clearing here removes the cards and toggle button of any earlier build.
        scheduleView.removeAllViews();
        return timeLayoutWrapper;
    }

    /**
     * Inflates one card, tags it with its ScheduleItem under a separate key so later code can read
     * the item back, and fills in name, time range and location. The group icon and response label
     * are set from callbacks, so they may change after the card is returned.
     */
    private RelativeLayout setupScheduleItemCardData(final ScheduleItem item, final StyledRelativeLayout layout) {

        // With attachToRoot false, inflate returns the card itself with layout params built for
        // the parent list; setupView adds it.
        final RelativeLayout scheduleItemCard = (RelativeLayout) LayoutInflater
                .from(getContext())
                .inflate(R.layout.list_item_my_schedule_item_card, layout, false);

        scheduleItemCard.setTag(R.id.cc_my_schedule_card_schedule_item, item);

        final StyledTextView activityName = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_name);
        final StyledTextView activityInterval = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_duration);
        final StyledTextView activityLocation = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_location);

        final StyledImageView groupIcon = (StyledImageView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_group_icon);

        activityName.setText(item.getName());
        activityName.setEllipsize(TextUtils.TruncateAt.END);
        activityName.setSingleLine();

        String displayableDate = DateUtility.formatDisplayableStartAndEndTime(item.getStartDatetime(), item.getEndDatetime());
        activityInterval.setText(displayableDate);

        String location = item.getLocation();
        // An empty or null location hides the text as INVISIBLE, so the card keeps its height.
        if (TextUtils.isEmpty(location)) {
            activityLocation.setVisibility(View.INVISIBLE);
        } else {
            activityLocation.setText(location);
            activityLocation.setVisibility(View.VISIBLE);
        }

        // The group icon shows only when the item reports invitees.
        item.hasInvitees(new ScheduleItem.HasInviteesCallback() {
            @Override
            public void onCallback(boolean hasInvitees, boolean userIsOrganizer) {
                if (groupIcon != null) {
                    groupIcon.setVisibility(hasInvitees ? View.VISIBLE : View.GONE);
                }
            }
        }, false);

        item.hasOrganizer(new ScheduleItem.HasInviteesCallback() {

            @Override
            public void onCallback(final boolean hasOrganizer, boolean userIsOrganizer) {

                // With an organizer, the user's own invitee record is fetched before the label is
                // set; without one, the label is decided with no invitee.
                if (hasOrganizer) {
                    ScheduleItem.GetSelfScheduleItemInviteeCallback getSelfRsvpCallback = new ScheduleItem.GetSelfScheduleItemInviteeCallback() {
                        @Override
                        public void onCallback(ScheduleItemInvitee invitee) {
                            setupResponseState (invitee, scheduleItemCard, hasOrganizer);
                        }
                    };
                    item.getSelfScheduleItemInvitee(getSelfRsvpCallback);
                } else {
                    setupResponseState(null, scheduleItemCard, hasOrganizer);
                }
            }
        }, false);

        return scheduleItemCard;
    }

    /**
     * Chooses a card's response label and colors. Everything is first reset to a hidden label,
     * black name and white background, because the same card is styled again by updateChildView
     * and a declined tint must not remain. isAppt carries the hasOrganizer result from the
     * callback.
     */
    private void setupResponseState(ScheduleItemInvitee invitee, RelativeLayout scheduleItemCard, boolean isAppt) {
        ScheduleItem item = (ScheduleItem) (scheduleItemCard.getTag(R.id.cc_my_schedule_card_schedule_item));
        final StyledTextView apptState = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_response_state);
        apptState.setVisibility(View.INVISIBLE);

        final StyledTextView activityName = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_name);
        activityName.setTextColor(getResources().getColor(android.R.color.black));
        scheduleItemCard.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        // With no invitee record the user is not host and state is null.
        boolean isHost = invitee != null && invitee.isOrganizer();
        ScheduleItemInvitee.State state = (invitee != null) ? invitee.getState() : null;

        // Checks run in order and the first match wins: an item linked to an entity record shows
        // no label; otherwise a host sees the host label; otherwise an item with no organizer
        // shows the prescheduled label; otherwise the invitee's state picks the label. An item
        // with an organizer but no state keeps the label hidden.
        if (item != null && !TextUtils.isEmpty(item.getEntityRecordOid())) {                            // Schedule item is assoc. w/ an activity
            apptState.setVisibility(View.INVISIBLE);

        } else if (item != null && TextUtils.isEmpty(item.getEntityRecordOid()) && isHost) {             // User hosts this appointment
            apptState.setVisibility(View.VISIBLE);
            apptState.setText(R.string.schedule_my_schedule_schedule_item_appointment_host_status);
            apptState.setTypeface(null, Typeface.BOLD_ITALIC);
            apptState.setTextColor(getResources().getColor(R.color.pending_or_host));
            // The host label turns into the private-appointment label in plain type once the item
            // reports no invitees; that answer comes through a callback, so the switch can happen
            // after this method returns.
            item.hasInvitees(new ScheduleItem.HasInviteesCallback() {
                @Override
                public void onCallback(boolean hasInvitees, boolean userIsOrganizer) {
                    if (!hasInvitees) {
                        apptState.setTypeface(null, Typeface.NORMAL);
                        apptState.setText(R.string.schedule_my_schedule_schedule_item_private_appointment_status);
                    }
                }
            }, false);
            return;
        } else if (item != null && !isAppt) { // Appointment without an organizer

            apptState.setVisibility(View.VISIBLE);
            apptState.setText(R.string.schedule_my_schedule_schedule_item_prescheduled_appointment_status);
            apptState.setTypeface(null, Typeface.NORMAL);
            apptState.setTextColor(getResources().getColor(R.color.pending_or_host));
        } else if (state != null) {                            // Show the user's response to the appointment

            apptState.setVisibility(View.VISIBLE);

            switch (state) {
                case PENDING:
                    apptState.setText(R.string.schedule_my_schedule_schedule_item_appointment_pending_response_status);
                    apptState.setTypeface(null, Typeface.NORMAL);
                    apptState.setTextColor(getResources().getColor(R.color.pending_or_host));
                    break;
                case ACCEPTED:
                    apptState.setText(R.string.schedule_my_schedule_schedule_item_appointment_accepted_status);
                    apptState.setTypeface(null, Typeface.NORMAL);
                    apptState.setTextColor(getResources().getColor(R.color.accepted));
                    break;
                // Declined also greys the name and tints the whole card background, which the
                // reset at the top undoes on the next call.
                case DECLINED:
                    apptState.setText(R.string.schedule_my_schedule_schedule_item_appointment_declined_status);
                    apptState.setTypeface(null, Typeface.NORMAL);
                    apptState.setTextColor(getResources().getColor(R.color.declined));

                    activityName.setTextColor(getResources().getColor(R.color.subtitle_override));
                    scheduleItemCard.getBackground().setColorFilter(getResources().getColor(R.color.declined_bg), PorterDuff.Mode.SRC_ATOP);
                    break;
                // Any other state hides the label.
                default:
                    apptState.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Toggle buttons are recognised by their fixed id and cards by having the card list as parent;
     * other views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cc_my_schedule_card_animate_button) {
            onClickToggleButtonShowSchedule(view);
        } else if (view.getParent() != null && ((View) view.getParent()).getId() == R.id.cc_my_schedule_item_card_list) {
            onClickCardNavigateToDetailView(view);
        }
    }

    private void onClickToggleButtonShowSchedule(View view) {
        ImageButton button = (ImageButton) view;
        // The tags set by getImageButton and the layout methods give the button's row and what
        // this click should do; the button's parent is that row's card list.
        TimeInterval interval = (TimeInterval) view.getTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval);
        SummaryScheduleItemView.ToggleButtonStates state =
                (SummaryScheduleItemView.ToggleButtonStates) view.getTag(R.id.cc_my_schedule_card_animate_button_tag_button_state);
        if (state == SummaryScheduleItemView.ToggleButtonStates.EXPANDED) {
            // Only spreading is animated; stacking is applied at once.
            setupCardLayoutExpanded(interval, (StyledRelativeLayout) button.getParent(), true);
        } else if (state == SummaryScheduleItemView.ToggleButtonStates.STACKED) {
            setupCardLayoutContracted(interval, (StyledRelativeLayout) button.getParent());
        }
    }

    /**
     * Cards without the item tag are ignored. An item linked to an entity record opens the
     * activity's screen; otherwise an item with an oid opens its own screen; if neither applies or
     * the handler returns an empty URL, nothing is started.
     */
    private void onClickCardNavigateToDetailView(View view) {

        ScheduleItem item = (ScheduleItem) view.getTag(R.id.cc_my_schedule_card_schedule_item);
        if (null == item) {
            return;
        }

        String nxUrl = null;
        if (!TextUtils.isEmpty(item.getEntityRecordOid())) { // Schedule item associated with an activity
            nxUrl = handler.getNxUrlForActivity(item);
        } else if (item.getOid() != null) { // Schedule item with no associated activity
            nxUrl = handler.getNxUrlForScheduleItem(item);
        }

        if (!TextUtils.isEmpty(nxUrl)) {
            IntentBuilder intentBuilder = new IntentBuilder();
            // The intent is started from the tapped card's own context.
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl);
            view.getContext().startActivity(intent);
        }

    }

    /**
     * Returns four animators, one per margin, each running from start's value to end's. Every step
     * reads the view's current params, changes only its own margin and sets them back, which
     * requests a new layout; since all four edit the same params object, they can run together
     * without undoing each other.
     */
    private List<Animator> getMarginAnimation(final View view, final RelativeLayout.LayoutParams start, final RelativeLayout.LayoutParams end) {

        final List<Animator> animations = new ArrayList<Animator>(4);

        final ValueAnimator topMarginAnimation = ValueAnimator.ofInt(start.topMargin, end.topMargin);
        topMarginAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                if (value != null && layoutParams != null) {
                    layoutParams.topMargin = value;
                }
                view.setLayoutParams(layoutParams);
            }
        });

        final ValueAnimator leftMarginAnimation = ValueAnimator.ofInt(start.leftMargin, end.leftMargin);
        leftMarginAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                if (value != null && layoutParams != null) {
                    layoutParams.leftMargin = value;
                }
                view.setLayoutParams(layoutParams);
            }
        });

        final ValueAnimator rightMarginAnimation = ValueAnimator.ofInt(start.rightMargin, end.rightMargin);
        rightMarginAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                if (value != null && layoutParams != null) {
                    layoutParams.rightMargin = value;
                }
                view.setLayoutParams(layoutParams);
            }
        });

        final ValueAnimator bottomMarginAnimation = ValueAnimator.ofInt(start.bottomMargin, end.bottomMargin);
        bottomMarginAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                if (value != null && layoutParams != null) {
                    layoutParams.bottomMargin = value;
                }
                view.setLayoutParams(layoutParams);
            }
        });

        animations.add(bottomMarginAnimation);
        animations.add(rightMarginAnimation);
        animations.add(topMarginAnimation);
        animations.add(leftMarginAnimation);
        return animations;
    }

    /**
     * Refreshes all four rows: each card's response label is requested again, then the time marker
     * is redrawn.
     */
    public void update() {
        StyledLinearLayout interval_00 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_00);
        StyledLinearLayout interval_15 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_15);
        StyledLinearLayout interval_30 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_30);
        StyledLinearLayout interval_45 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_45);

        StyledRelativeLayout scheduleContainer_00 = (StyledRelativeLayout) interval_00.findViewById(R.id.cc_my_schedule_item_card_list);
        StyledRelativeLayout scheduleContainer_15 = (StyledRelativeLayout) interval_15.findViewById(R.id.cc_my_schedule_item_card_list);
        StyledRelativeLayout scheduleContainer_30 = (StyledRelativeLayout) interval_30.findViewById(R.id.cc_my_schedule_item_card_list);
        StyledRelativeLayout scheduleContainer_45 = (StyledRelativeLayout) interval_45.findViewById(R.id.cc_my_schedule_item_card_list);

        updateChildView(scheduleContainer_00);
        updateChildView(scheduleContainer_15);
        updateChildView(scheduleContainer_30);
        updateChildView(scheduleContainer_45);

        updateTimeIndicator();
    }

    /**
     * For each child that is a RelativeLayout with an item tag, asks for organizer status and then
     * always fetches the user's invitee record before calling setupResponseState, even when there
     * is no organizer. The toggle is an ImageButton, not a RelativeLayout, so it is skipped.
     */
    private void updateChildView(final StyledRelativeLayout scheduleList) {

        // A missing card list is skipped.
        if (scheduleList == null) return;

        for (int i = 0; i < scheduleList.getChildCount(); i++) {

            View view = scheduleList.getChildAt(i);
            if (view instanceof RelativeLayout) {
                final RelativeLayout layout = (RelativeLayout) view;
                final ScheduleItem item = (ScheduleItem) layout.getTag(R.id.cc_my_schedule_card_schedule_item);
                if (item != null) {

                    // The boolean passed here is true, while card creation passes false;
                    // setupResponseState runs from inside the nested callbacks.
                    item.hasOrganizer(new ScheduleItem.HasInviteesCallback() {
                        @Override
                        public void onCallback(final boolean hasOrganizer, boolean userIsOrganizer) {

                            ScheduleItem.GetSelfScheduleItemInviteeCallback getSelfRsvpCallback = new ScheduleItem.GetSelfScheduleItemInviteeCallback() {
                                @Override
                                public void onCallback(ScheduleItemInvitee invitee) {
                                    setupResponseState(invitee, layout, hasOrganizer);
                                }
                            };
                            item.getSelfScheduleItemInvitee(getSelfRsvpCallback);
                        }
                    }, true);
                }
            }
        }
    }
}
