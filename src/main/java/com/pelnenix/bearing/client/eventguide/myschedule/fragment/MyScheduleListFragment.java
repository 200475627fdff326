/*
 * Shows the active event's schedule as a list with hourly separator rows, and scrolls it to an
 * hour picked from the optional "selectedDate" argument. When the view is created, setupDataSource
 * links a parcelable model, a schedule adapter and a sectioned list adapter, reusing a model saved
 * in the instance state when there is one. Between onAttach and onDetach, a local broadcast
 * receiver and a content observer on the event's "my-schedule" list URI both call updateView to
 * refresh the model. Between onStart and onStop, a handler task redraws the visible rows once at
 * each quarter-hour boundary so time-dependent rows stay current.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleItemDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ScheduleSectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A fragment containing a ListView that shows the schedule with hourly separators.
 */
public class MyScheduleListFragment extends ABaseListViewFragment implements CCContentObserver.ContentObserverWrapper {

    private static final String TAG = MyScheduleListFragment.class.getSimpleName();

    /**
     * The model is the data source and is what onSaveInstanceState parcels; the adapter is added
     * to it as a delegate, so model refreshes reach the list through the adapter.
     */
    ScheduleItemDataSourceAdapter _adapter = null;
    HourlyScheduleItemModel _model = null;
    private BroadcastReceiver receiver;
    private CCContentObserver contentObserver;
    private ContentObserver observer;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the quarter-hour task runs on it.
     */
    private final Handler handler = new Handler();
    private Runnable timeIndicatorTask;
    /**
     * Shared by every instance; getSelectedDate sets its time zone before each parse, so the zone
     * from the last parse carries over between calls.
     */
    private static final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public MyScheduleListFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_card_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDataSourceWithParameters();
    }

    /**
     * Refreshes the model when a schedule update broadcast is received.
     */
    private void registerScheduleUpdateReceiver() {
        // The receiver is built once and reused, so the same object is registered on each attach
        // and can be removed again by unregisterReceiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateView();
                }
            };
        }
        IntentFilter filter = new IntentFilter("com.pelnenix.schedule.updated");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }
    protected void updateView() {
        _model.refreshData();
    }
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * getChildAt counts from the first visible row, so the loop visits lastVisible - firstVisible
     * + 1 children; each header gets the same Calendar snapshot.
     */
    private void updateVisibleViews() {
        ListView lv = getListView();
        if (lv != null) {
            int firstVisible = lv.getFirstVisiblePosition();
            int lastVisible = lv.getLastVisiblePosition();
            Calendar cal = Calendar.getInstance();
            for (int i = 0; i <= lastVisible - firstVisible; i++) {
                View v = lv.getChildAt(i);
                if (v instanceof SummaryScheduleItemView) {
                    ((SummaryScheduleItemView)v).update();
                } else if (v instanceof ScheduleItemHeaderLayout) {
                    ((ScheduleItemHeaderLayout)v).update(cal);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateVisibleViews();
        // The runnable is created only once, so onStop's removeCallbacks matches the instance that
        // was posted.
        if(timeIndicatorTask == null) {
            timeIndicatorTask = new Runnable() {
                @Override
                public void run() {
                    // Once the view is gone the task does not re-post itself, which ends the
                    // chain.
                    if(getView() != null) {
                        // some items may have become overdue, update the view.
                        updateVisibleViews();
                        // re-enqueue ourselves for the next change
                        handler.postDelayed(timeIndicatorTask, getTimeTillNextMarkerUpdate(Calendar.getInstance()));
                    }
                }
            };
        }

        // Posted with no delay, so the first run happens right away and then schedules the
        // following one for the next quarter-hour boundary.
        if (!handler.post(timeIndicatorTask)) {
            CCLogger.verbose(TAG, "onStart: ", "unable to add timer task.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        registerScheduleUpdateReceiver();
        registerContentObserver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceiver();
        unregisterContentObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any pending run; onStart posts the task again.
        handler.removeCallbacks(timeIndicatorTask);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            // The arguments, including "selectedDate", are copied into the saved bundle next to
            // the model.
            outState.putAll(getArguments());
        }
        outState.putParcelable("model", _model);
    }

    /**
     * @param cal the current date and time
     * @return the delay in millis until the next marker update period should happen.  Since we only show one marker, we only have to look at the next 15 minute interval from now.
     */
    private long getTimeTillNextMarkerUpdate(Calendar cal) {
        // Seconds are ignored: at 10:07:40 the remainder is 7, so the delay is 8 minutes (480000
        // ms) and the task runs at 10:15:40; at 10:15 the remainder is 0, so the delay is a full
        // 15 minutes.
        int nextInterval = 15;
        int delay = cal.get(Calendar.MINUTE) % nextInterval;
        if (delay > 0) {
            return TimeUnit.MINUTES.toMillis(nextInterval - delay);
        }
        return TimeUnit.MINUTES.toMillis(15);

    }

    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        // Without a view there is no list to attach adapters to, so nothing is set up.
        if (getView() == null)
            return;

        _adapter = new ScheduleItemDataSourceAdapter(ActiveEventHelper.getActiveEvent(this));

        // A model restored from saved state is kept, so a reload can be skipped below; a new model
        // is created only when none was restored.
        if(savedInstanceState != null) {
            _model = (HourlyScheduleItemModel) savedInstanceState.getParcelable("model");
        }

        if(_model == null) {
            _model = new HourlyScheduleItemModel();
        }

        Date selectedDate = getSelectedDate();
        // The raw argument string becomes the query only when it parsed into a date; otherwise the
        // model keeps whatever query it already had.
        if (selectedDate != null) {
            _model.setQuery(getSelectedDateArgument());
        }

        // The model reports to the adapter, and the adapter reports to this fragment; the
        // sectioned adapter then wraps both, using the separator layout and hour view ids.
        _model.addDelegate(_adapter);

        _adapter.setModel(_model);

        _adapter.setDelegate(this);

        setListAdapter(new ScheduleSectionedListDataSourceAdapter(getActivity(), _adapter, _model, R.layout.list_item_my_schedule_separator, R.id.my_schedule_separator_hour, ActiveEventHelper.getActiveEvent(this)));

        // A load starts only when the model is neither loaded nor already loading, so a restored
        // or in-progress model does not load twice.
        if(!_model.isLoaded() && Model.ModelState.loading != _model.getState())
            _model.loadWithMore(false);

        // When no date was parsed, getSelectedHour still gets null and returns the default
        // position early.
        int selectedHour = getSelectedHour(selectedDate);
        // The value is a list position that counts two entries per hour (see getSelectedHour).
        getListView().setSelection(selectedHour);
    }

    /**
     * @return a Date object that corresponds to the date argument passed in. If a date can't be parsed, null is returned
     */
    private Date getSelectedDate() {
        Date date = null;
        String selectedDateArg = getSelectedDateArgument();

        if (selectedDateArg != null) {
            // With no event time zone the argument is not parsed at all, so the date stays null.
            TimeZone eventTimezone = Event.getSelectedEventTimeZone();
            if (eventTimezone != null) {
                try {
                    selectedDateFormat.setTimeZone(eventTimezone);
                    // A ParseException or NullPointerException during parsing leaves the date as
                    // null.
                    date = selectedDateFormat.parse(selectedDateArg);
                } catch (ParseException | NullPointerException e) {
                    // return null
                }
            }
        }
        return date;
    }

    /**
     * @return a string representation of the day selected from the calendar. May be null
     */
    private String getSelectedDateArgument() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return null;
        }
        return bundle.getString("selectedDate");
    }

    @Override
    public void setupFastScroll() {
        getListView().setFastScrollEnabled(false);
    }

    /**
     * Returns the scroll position for the agenda view
     * @param date the selected date we want to scroll to
     * @return Hour of day multiplied by two so the separator case can have the same behavior
     */
    protected int getSelectedHour(Date date) {
        // Without a time zone or date, the default hour 7 is used, which gives position 14.
        TimeZone eventTimezone = Event.getSelectedEventTimeZone();
        if (eventTimezone == null || date == null) {
            return 7;
        }
        Calendar calendar = Calendar.getInstance(eventTimezone);
        calendar.setTime(date);
        int selectedHour = 7;
        // For today the list scrolls to one hour before now in the event's zone: at 10:30 the hour
        // is 9 and the position is 18.
        if (DateUtility.isToday(calendar)) {
            selectedHour = Calendar.getInstance(eventTimezone).get(Calendar.HOUR_OF_DAY) - 1;
        }

        // Multiply by two since we are doing twice as many cases where we create a separator view (case 0 and case 1)
        selectedHour *= 2;
        return selectedHour;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void registerContentObserver() {
        // Registration depends on the active event at attach time; if there is none, nothing is
        // registered and observer stays null.
        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if (activeEvent == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
            return;
        }
        // The observer is assigned before registerSelf is called, and getContentObserver hands out
        // this instance; its Handler is bound to the looper of the calling thread.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateView();
            }
        };

        if (contentObserver == null)
            contentObserver = new CCContentObserver(this);

        Uri uri = EventContentProvider.buildListUri(activeEvent, "my-schedule").build();
        contentObserver.registerSelf(uri, false);
    }

    private void unregisterContentObserver() {
        if (contentObserver != null) {
            contentObserver.unregisterSelf();
            // Clearing the wrapper means the next attach builds a new one.
            contentObserver = null;
        }
        observer = null;
    }

    @Override
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public Context getContext() {
        // Backed by getActivity, so this returns null while the fragment is detached.
        return getActivity();
    }
}
