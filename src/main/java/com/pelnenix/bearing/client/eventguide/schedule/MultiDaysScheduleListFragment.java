package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnenix.arch.lifecycle.ViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class extends {@link BaseScheduleListFragment} augmenting it for multi-day events
 * schedule use cases.
 *
 * This Fragment accepts a {@link android.net.Uri} from which data will be fetched and
 * displayed to the user with multi-day filter capability.
 */
public abstract class MultiDaysScheduleListFragment extends BaseScheduleListFragment {
    /**
     * -1 equals AdapterView.INVALID_POSITION and means no day chosen yet, so the closest-to-today
     * day is picked.
     */
    protected int selectedDaySpinnerPosition = -1;
    protected Spinner daySpinner;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    protected ScheduleDateSpinnerViewModel dateSpinnerViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore date spinner saved position
        if (savedInstanceState != null) {
            // The restored position is applied only once the spinner cursor arrives in
            // onDateRangeChanged.
            selectedDaySpinnerPosition = savedInstanceState.getInt("CURRENT_DATE_SELECTION");
        }

        dateSpinnerViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(), ScheduleDateSpinnerViewModel.class);
        Event activeEvent = Event.getSelectedEvent();
        // The selected event is passed without a null check; onDateRangeChanged later drops
        // results when it is null.
        dateSpinnerViewModel.setEventAndContentAndObservedUri(activeEvent, getSpinnerContentUri(activeEvent), getSpinnerObservedContentChangeUri(activeEvent));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        daySpinner = (Spinner) view.findViewById(R.id.cc_event_guide_schedule_spinner);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1, int position, long id) {
                // Save the current spinner selected position to restore as soon as spinner data is loaded.
                selectedDaySpinnerPosition = position;

                // An empty day string is used when nothing is selected.
                String selectedDayString = "";
                if (position != AdapterView.INVALID_POSITION) {
                    selectedDayString = dateSpinnerAdapter.getFormattedItem(position);
                }

                // When the user selects a different day in the spinner, we scroll the list
                // to the top.
                if (!selectedDayString.equalsIgnoreCase(listViewModel.getSelectedDate()) && adapter != null) {
                    getRecyclerView().scrollToPosition(0);
                }

                loadList(selectedDayString, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts with no cursor; the cursor is supplied by onDateRangeChanged.
        dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("CURRENT_DATE_SELECTION", selectedDaySpinnerPosition);
    }

    @Override
    protected void loadData(boolean forceReload) {
        // Loading starts with the day list. The schedule list loads only after the spinner selects
        // a day.
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.loadDateRangeData(forceReload);
        }
    }

    protected boolean loadList(String daySection, boolean forceLoad) {
        return super.loadList(daySection, scheduleFilter, null, forceLoad);
    }

    @Override
    protected void setupViewModelCallbacks() {
        super.setupViewModelCallbacks();
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setCallback(getOnDateRangeFinishLoadingCallback());
        }
    }

    @Override
    protected void clearViewModelCallbacks() {
        super.clearViewModelCallbacks();
        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.clearCallback();
        }
    }

    @Override
    protected void enableReloadWhenContentChanged(boolean enableReloadWhenChanged) {
        super.enableReloadWhenContentChanged(enableReloadWhenChanged);

        if (dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setEnableReloadWhenContentChanged(enableReloadWhenChanged);
        }
    }

    protected abstract Uri getSpinnerContentUri(Event activeEvent);
    protected abstract Uri getSpinnerObservedContentChangeUri(Event activeEvent);

    @Override
    protected int getListHeaderDisplayMode() {
        String selectedDate = listViewModel.getSelectedDate();
        // Assumes the list view model already has a selected date; the before-event and
        // after-event pseudo-days hide the day header.
        boolean isSelectedDayOutsideEventDates = selectedDate.equals(getString(R.string.schedule_schedule_before_event))
                || selectedDate.equals(getString(R.string.schedule_schedule_after_event));
        return isSelectedDayOutsideEventDates ? 0 : 1;
    }

    private ViewModel.ViewModelCallbacks<Cursor> getOnDateRangeFinishLoadingCallback() {
        return new ViewModel.ViewModelCallbacks<Cursor>() {
            @Override
            public void onLoadFinished(Cursor oldValue, Cursor newValue) {
                onDateRangeChanged(newValue);
            }
        };
    }

    /**
     * This method is called when the list of days that the spinner has changed.
     * It handles updating the adapter and selecting the proper position/date.
     * @param newData the new data cursor for the spinner.
     */
    protected void onDateRangeChanged(Cursor newData) {
        if (getActivity() == null || daySpinner == null) {
            return;
        }
        Event activeEvent = Event.getSelectedEvent();
        if (activeEvent == null) {
            return;
        }
        // Resetting the adapter makes the spinner report a selection again, and that selection
        // triggers the list load.
        dateSpinnerAdapter.changeCursor(newData);
        daySpinner.clearFocus();
        daySpinner.setAdapter(dateSpinnerAdapter);

        setupSelectedSpinnerPosition(activeEvent);
    }

    /**
     * Use a combination of the desired position and closest position to date logic to display the most
     * relevant day in the day bar.
     * @param activeEvent the currently displayed event.
     */
    protected void setupSelectedSpinnerPosition(Event activeEvent) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));

        // The saved position is used only while it still fits the new day list. Example: saved 5
        // but only 3 days now, so the closest day is used instead.
        int desiredItemPosition = (selectedDaySpinnerPosition != AdapterView.INVALID_POSITION && selectedDaySpinnerPosition < dateSpinnerAdapter.getCount()) ?
                selectedDaySpinnerPosition : dateSpinnerAdapter.getClosestPositionToDate(activeEvent, calendar);
        // Always pick the first day in the list if the closest day returned is invalid
        if (desiredItemPosition == AdapterView.INVALID_POSITION) {
            desiredItemPosition = 0;
        }
        daySpinner.setSelection(desiredItemPosition);
    }

    /**
     * @return the layout resource id that should be used as the main content display.
     */
    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }
}
