/*
 * Builds a pager with one page per date from EventDatesModel for the active event, with a
 * scrollable tab strip tied to it. The start page is today's date in the event's zone if that date
 * is among the event's days, else the first. A page saved in the instance state takes precedence
 * over that. The strip is hidden when there is at most one day, and updateTheme colours it from
 * the activity's action bar.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.SchedulePageAdapter;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.view.StyledTabLayout;
import com.pelnenix.view.util.StyleManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * My Schedule: one tab per day of the event, each page the hourly list of that day's items
 * ({@link MyScheduleListFragment}). It opens on today when the event is on, else on its first day.
 */
public class MyScheduleTabsController extends ThemeUpdateableFragment {

    /**
     * Kept so onSaveInstanceState can record the current page.
     */
    private ViewPager pager;
    /**
     * Kept so updateTheme can recolour the strip after the view exists.
     */
    private StyledTabLayout tabLayout;
    private SchedulePageAdapter pageAdapter;

    public MyScheduleTabsController() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_my_schedule_tabs, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (StyledTabLayout) view.findViewById(R.id.my_schedule_day_tabs);

        // The event may be null; the zone then falls back to the device default both here and in
        // getTodayPosition.
        Event event = ActiveEventHelper.getActiveEvent(this);
        EventDatesModel datesModel = new EventDatesModel(event);
        datesModel.loadWithMore(false);

        // Computed before the adapter is built, since the adapter takes today's position as an
        // argument.
        int todayPosition = getTodayPosition(datesModel, event);
        pageAdapter = new SchedulePageAdapter(this, pager, MyScheduleListFragment.class, datesModel, todayPosition);
        pageAdapter.setTimeZone(event != null ? event.getEventTimeZone() : TimeZone.getDefault());
        pager.setAdapter(pageAdapter);
        // The adapter is also told of page changes, besides supplying the pages.
        pager.addOnPageChangeListener(pageAdapter);
        // Must follow setAdapter so the strip gets one tab per page.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        int position = todayPosition;
        // A page saved under "page" wins over today's position.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("page", todayPosition);
        }
        // A restored position can be past the last page if the event's days changed; the pager
        // then keeps its default first page.
        if (position < pageAdapter.getCount()) {
            pager.setCurrentItem(position);
        }
        // A single day needs no tab strip.
        if (pageAdapter.getCount() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null when the view was never created.
        if (pager != null) {
            outState.putInt("page", pager.getCurrentItem());
        }
    }

    /**
     * The page of today among the event's days, or 0 when today is not one of them.
     */
    private static int getTodayPosition(EventDatesModel datesModel, Event event) {
        // Uses the event's zone, so "today" is the event's date, not the device's.
        TimeZone timeZone = event != null && event.getEventTimeZone() != null ? event.getEventTimeZone() : TimeZone.getDefault();
        Calendar today = Calendar.getInstance(timeZone);
        Calendar day = Calendar.getInstance(timeZone);
        // The first date with the same year and day of year as today wins; time of day is ignored.
        for (int i = 0; i < datesModel.getCount(); i++) {
            day.setTime((Date) datesModel.getItem(i));
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
        }
        // Also the result before or after the event and when it has no dates.
        return 0;
    }

    @Override
    protected void updateTheme() {
        // Does nothing before onCreateView has run or when the activity provides no action bar
        // colours.
        if (tabLayout == null || !(getActivity() instanceof AViewController)) {
            return;
        }
        int backgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
        int fontColor = ((AViewController) getActivity()).getActionBarTitleColor();
        // Unselected tab text is the title colour at 70% alpha, the selected tab at full colour.
        tabLayout.setTabTextColors(StyleManager.applyAlpha(fontColor, 0.7f), fontColor);
        tabLayout.setBackgroundColor(backgroundColor);
        tabLayout.setSelectedTabIndicatorColor(fontColor);
    }
}
