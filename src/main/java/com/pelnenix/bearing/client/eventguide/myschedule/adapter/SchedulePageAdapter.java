/*
 * Shows one fragment page per date from an EventDatesModel in a ViewPager. Each page is created by
 * reflection from the given Fragment class, with its date passed as a "selectedDate" argument in
 * yyyy-MM-dd form. The adapter registers as the model's delegate and refreshes all pages when a
 * load finishes. Because getItemPosition returns POSITION_NONE, every page is rebuilt on each
 * refresh. Page titles format the same dates with a shared header pattern in the zone given to
 * setTimeZone, and saved fragment state is neither produced nor restored.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SchedulePageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, IModelDelegate {

    private static final String TAG = SchedulePageAdapter.class.getSimpleName();

    private final Context _context;
    private final ViewPager _viewPager;

    /**
     * Locale.US keeps the argument digits and separators stable on any device locale. The instance
     * is reused for every page argument, so it is meant for single-threaded use.
     */
    private final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private EventDatesModel _model;
    private Class<? extends Fragment> _clazz;
    private TimeZone timeZone;

    public SchedulePageAdapter(Fragment parent, ViewPager viewPager,
                               Class<? extends Fragment> clazz, EventDatesModel model,
                               int initialSelectedPosition) {
        super(parent.getChildFragmentManager());

        _context = parent.getActivity();
        _viewPager = viewPager;
        _clazz = clazz;
        // Registration as a delegate must happen here so modelDidFinishLoad can trigger the first
        // notifyDataSetChanged.
        setModel(model); // sets also model delegate; need to be atached to model for load complete;
    }

    /**
     * tz governs only page titles. The selectedDate argument format takes the selected event's
     * time zone instead, whatever tz is.
     */
    public void setTimeZone(TimeZone tz) {
        this.timeZone = tz;
        selectedDateFormat.setTimeZone(Event.getSelectedEventTimeZone());
    }

    // ---------------------- IModelDelegate ----------------------- //

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        notifyDataSetChanged();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }

    // ---------------------- Model methods ------------------------ //

    /**
     * Sets the passed in {@link EventDatesModel} object as the Model for this adapter.
     */
    public void setModel(EventDatesModel model) {
        // Unregisters from the previous model so its later loads no longer refresh this pager.
        if ((_model != null) && (_model != model)) {
            _model.removeDelegate(this);
        }
        _model = model;
        if (_model != null) {
            _model.addDelegate(this);
        }
    }

    // ---------------------- FragmentStatePagerAdapter methods ---------------------- //


    private Bundle getArguments(Date date) {
        Bundle arguments = new Bundle();
        // Produces a four-digit year, two-digit month and two-digit day joined by hyphens, in the
        // zone set on selectedDateFormat.
        String dateString = selectedDateFormat.format(date);
        arguments.putString("selectedDate", dateString);
        return arguments;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container,position);
    }

    @Override
    public Fragment getItem(int position) {
        // The model's item at each position must be a Date, or this cast throws.
        Date dates = (Date)_model.getItem(position);
        String fragmentName = _clazz.getName();
        // Fragment.instantiate needs a public no-argument constructor on the given class, and the
        // page reads its date from the arguments bundle.
        return Fragment.instantiate(_context, fragmentName, getArguments(dates));
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Returning null means FragmentStatePagerAdapter keeps no fragment states across configuration
     * changes, and restoreState ignores whatever it receives.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader){
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        super.isViewFromObject(view, object);
        return super.isViewFromObject(view, object);
    }

    @Override
    public int getCount() {
        // With no model the pager shows no pages, instead of failing in getItem.
        if (_model == null) {
            return 0;
        }

        return _model.getCount();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Runs only when a drag starts, and nothing here sets the flag back to false.
        if(ViewPager.SCROLL_STATE_DRAGGING == i) {
            //Keep the ViewPager's parent from intercepting the touch events while dragging
            ((ViewGroup)_viewPager.getParent()).requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so a model reload replaces all date pages.
        super.getItemPosition(object);
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // PATTERN_EVENT_DATES_HEADER is a shared instance, so setting its zone here changes it for
        // every other user of that formatter.
        SimpleDateFormat dateFormat = DateUtility.PATTERN_EVENT_DATES_HEADER;
        dateFormat.setTimeZone(timeZone);

        Date date = (Date)_model.getItem(i);
        String dateString = dateFormat.format(date);
        return dateString;
    }
}
