/*
 * Shows the user's own schedule as a day-by-day list, configuring the multi-day list base class
 * with my-schedule content URIs, a view model class and an empty-view mode. While the fragment is
 * started, a local broadcast opens the new-appointment edit screen. That screen's result comes
 * back with request code 1234: it keeps the item just added and reloads the list when the shared
 * update flag is set. The added item then decides which day the spinner selects and which row the
 * list scrolls to, and it is cleared after that scroll. The export menu action is visible only
 * when a background lookup returns a non-empty RSS URL.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.MyScheduleListViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MyScheduleListFragment extends MultiDaysScheduleListFragment {

    /**
     * Created on the first start and reused afterwards. It is registered in onStart and
     * unregistered in onStop, so it only hears broadcasts while the fragment is started.
     */
    private BroadcastReceiver receiver;

    /**
     * Item returned by the edit screen. It is set in onActivityResult, read by
     * setupSelectedSpinnerPosition and handleAutoScrolledPosition, and set back to null only after
     * the list has scrolled to it.
     */
    private ScheduleItem addedScheduleItem;
    /**
     * Kept from onPrepareOptionsMenu so showExportButton can toggle the export item again after
     * each load. It is null until the menu is first prepared, and showExportButton does nothing
     * while it is null.
     */
    Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework does not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment, so no export action would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.myschedule_fragment_tabs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        showExportButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_export:
            exportSchedule();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        if (receiver == null) {
            // Any broadcast with the create-appointment action opens the edit screen; the intent's
            // extras are not read.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showCreateAppointmentDialog();
                }
            };
        }

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, new IntentFilter("com.pelnenix.appointment.create"));
    }

    private void unregisterBroadcastReceiver() {
        // Unregisters the same instance registered in onStart, which stops a stopped fragment from
        // opening the dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // 1234 is the request code used in showCreateAppointmentDialog, so only results from
            // the new-appointment screen are handled here.
            if (requestCode == 1234) {
                reloadIfUpdated();

                // With result data, the added item is kept so the next load selects its day and
                // scrolls to its row. With no data and the external appointment mode, a pending
                // toast is shown instead.
                if (data != null) {
                    addedScheduleItem = data.getParcelableExtra("addedScheduleItem");
                } else {
                    Event selectedEvent = Event.getSelectedEvent();
                    if (selectedEvent != null && "external".equals(
                        selectedEvent.getAppointmentMode())) {
                        Toast.makeText(getContext(), R.string.appointment_create_pending, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from an item's edit screen opened from its row (whose result goes to the detail
        // screen, not here): the tab loads again as for an item made from it.
        reloadIfUpdated();
    }

    /**
     * The flag is cleared before reloading. When a result is followed by onResume, the second call
     * therefore finds it false and does not load the same change twice.
     */
    private void reloadIfUpdated() {
        if (MyScheduleUpdateStatus.getInstance().isUpdated()) {
            MyScheduleUpdateStatus.getInstance().setUpdated(false);
            // The schedule changed: its days and the day's rows load again.
            listViewModel.onContentChanged();
            loadData(true);
        }
    }

    @Override
    protected int getListEmptyViewMode() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        // Mode 3 when the active event has session scheduling enabled, otherwise 4. Mode 4 also
        // applies when there is no active event.
        return activeEvent != null && activeEvent.isSessionSchedulingEnabled() ? 3 : 4;
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event event) {
        return EventContentProvider.buildListUri(event, "my-schedule").build();
    }

    @Override
    protected Uri getSpinnerContentUri(Event event) {
        return EventContentProvider.buildMyScheduleDatesUri(event);
    }

    @Override
    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return MyScheduleListViewModel.class;
    }

    @Override
    protected Uri getObservedUri() {
        // Built from the globally selected event rather than from an event argument, unlike the
        // spinner URIs above.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build();
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_my_schedule_page_view_title);
    }

    private void showExportButton() {
        if (menu == null) {
            return;
        }
        // The RSS URL is fetched off the main thread. onPostExecute then runs on the main thread,
        // where it is valid to change menu items; a null or empty URL hides the export action.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return EventContentProvider.getMyScheduleRssUrl();
            }

            @Override
            protected void onPostExecute(String rssUrl) {
                MenuItem exportButton = menu.findItem(R.id.action_export);
                if (!TextUtils.isEmpty(rssUrl)) {
                    exportButton.setVisible(true);
                } else {
                    exportButton.setVisible(false);
                }
            }
        }.execute();
    }

    private void exportSchedule() {
        ExportCalendarDialogFragment exportDialog = new ExportCalendarDialogFragment();
        // Added as a dialog fragment with no container and tagged export_calendar_dialog, through
        // the activity's fragment manager rather than this fragment's child manager.
        getActivity().getSupportFragmentManager().beginTransaction().add(exportDialog, "export_calendar_dialog")
                .commit();
    }

    @Override
    protected void triggerPageViewedGameAchievement() {
        // Intentionally blank
    }

    /**
     * Passes the selected event's appointment mode to AppointmentRequirements, and does nothing
     * when no event is selected.
     */
    protected void handleCreateAppointmentAction() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            AppointmentRequirements.handleAppointmentCreationRequest(selectedEvent.getAppointmentMode());
        }
    }

    @Override
    protected void setupSelectedSpinnerPosition(Event activeEvent) {
        // The start time is read in the event's time zone before looking up the day, so an item
        // starting at 23:30 event time picks that event day rather than the device-local day. If
        // the adapter returns -1 (no matching day), the first day is selected.
        if (addedScheduleItem != null) {
            // Selects the spinner item matching the start day of the scheduleItem
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
            calendar.setTime(addedScheduleItem.getStartDatetime());

            int position = dateSpinnerAdapter.getClosestPositionToDate(activeEvent, calendar);
            daySpinner.setSelection((position == -1) ? 0 : position);
        } else {
            super.setupSelectedSpinnerPosition(activeEvent);
        }
    }

    @Override
    protected void handleAutoScrolledPosition(boolean shouldAnimate) {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        // With no active event nothing is scrolled, and the base behaviour is skipped as well.
        if(activeEvent != null) {
            if (getRecyclerView() == null) {
                return;
            }
            if (addedScheduleItem != null) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
                calendar.setTime(addedScheduleItem.getStartDatetime());
                // The row is found by oid and by start time in the event zone. If no row matches
                // (-1), the list scrolls to the top.
                int position = adapter.getPositionByOidAndStartDate(addedScheduleItem.getOid(), calendar);

                getRecyclerView().scrollToPosition((position == -1) ? 0 : position);
                // Cleared only here, so the added item keeps steering the spinner choice until one
                // scroll has consumed it.
                addedScheduleItem = null;
            } else {
                super.handleAutoScrolledPosition(shouldAnimate);
            }
        }
    }

    @Override
    protected void postOnLoadFinished() {
        // Rechecks export availability after every data load, not only when the menu is prepared.
        showExportButton();
    }

    protected void showCreateAppointmentDialog() {
        Event event = Event.getSelectedEvent();

        if (event == null) {
            return;
        }

        // The start is derived by DateUtility from the current time in the event's time zone. If
        // that gives null, the plain current time is used instead.
        Date startDate = DateUtility.getCustomActivityStartDateTime(new Date(), TimeZone.getTimeZone(event.getTimeZone()));

        if (startDate == null) {
            startDate = new Date();
        }

        Intent addAppointmentIntent = EditScheduleItemIntentBuilder.newInstance(event)
                                                                   .startDate(startDate)
                                                                   .title(getString(R.string.schedule_item_form_title))
                                                                   .build(getActivity());
        // The builder may return null, and in that case no screen opens.
        if (addAppointmentIntent != null) {
            startActivityForResult(addAppointmentIntent, 1234);
        }
    }
}
