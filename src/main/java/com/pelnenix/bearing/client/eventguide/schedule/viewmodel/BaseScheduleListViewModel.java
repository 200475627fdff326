package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.databinding.ObservableArrayList;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActionResult;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * The rows of a schedule list: the event's sessions of one day (or of before/after the event),
 * narrowed by a filter and a search. A load is skipped, and the rows delivered again, when nothing
 * it depends on changed. It also adds sessions to the schedule and takes them off.
 */
public class BaseScheduleListViewModel extends ObservedViewModel<ObservableArrayList<ScheduleListItemViewModel>> {

    /**
     * Told when a session the user added or removed is in or out of the schedule.
     */
    public interface OnUserActionsCallback {
        void onSuccess(boolean isSessionAdded);
    }

    private ScheduleFilter scheduleFilter;
    private String selectedDate;
    private String searchQuery;
    private OnUserActionsCallback onUserActionsCallback;
    /**
     * Counts started loads. Only the newest load's rows are delivered.
     */
    private int loadGeneration;

    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    public void setInitialScheduleFilter(ScheduleFilter scheduleFilter) {
        this.scheduleFilter = scheduleFilter;
    }

    /**
     * The day of the last load ("yyyy-MM-dd", or the before/after event label); "" before any.
     */
    public String getSelectedDate() {
        return selectedDate != null ? selectedDate : "";
    }

    public void setOnUserActionsCallback(OnUserActionsCallback callback) {
        this.onUserActionsCallback = callback;
    }

    public void clearUserAction() {
        this.onUserActionsCallback = null;
    }

    /**
     * The list of the content provider the rows come from.
     */
    protected String getListName() {
        return "activity-tracks";
    }

    /**
     * The query of the rows: the list, the day, the search and the filter.
     */
    protected ScheduleCriteriaHelper.Builder getCriteriaBuilder(String daySection, ScheduleFilter scheduleFilter, String searchQuery) {
        return new ScheduleCriteriaHelper.Builder()
                .listName(getListName())
                .selectedEvent(Event.getSelectedEvent())
                .dateValue(daySection)
                .searchTerm(searchQuery)
                .scheduleFilter(scheduleFilter);
    }

    /**
     * Loads the rows in the background and delivers them to the callback.
     *
     * @return false when nothing changed since the last load (its rows are delivered again)
     */
    public boolean loadScheduleListData(String daySection, ScheduleFilter scheduleFilter, String searchQuery, boolean forceLoad) {
        // TextUtils.equals treats two nulls as equal, but null and "" differ, so switching between
        // them forces a query.
        boolean sameQuery = TextUtils.equals(daySection, selectedDate)
                && TextUtils.equals(searchQuery, this.searchQuery)
                && (scheduleFilter == null ? this.scheduleFilter == null : scheduleFilter.equals(this.scheduleFilter));
        // A repeat of the last query with no change flagged redelivers data without querying.
        // forceLoad always queries.
        if (data != null && sameQuery && !contentChanged && !forceLoad) {
            deliverResult(data);
            return false;
        }

        // Saved before the query starts, so a call made while it runs is compared with this load.
        selectedDate = daySection;
        this.scheduleFilter = scheduleFilter;
        this.searchQuery = searchQuery;
        contentChanged = false;
        // The criteria are built on the calling thread, from the values of this call.
        final ScheduleCriteriaHelper criteria = getCriteriaBuilder(daySection, scheduleFilter, searchQuery).build();
        final int generation = ++loadGeneration;

        new AsyncTask<Void, Void, ObservableArrayList<ScheduleListItemViewModel>>() {
            @Override
            protected ObservableArrayList<ScheduleListItemViewModel> doInBackground(Void... params) {
                ObservableArrayList<ScheduleListItemViewModel> items = new ObservableArrayList<>();
                // A null cursor gives an empty list.
                Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(criteria.getListUri(),
                        null, criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            items.add(ScheduleListItemViewModel.buildScheduleListItemViewModel(cursor));
                        }
                    } finally {
                        // The cursor is closed even when building a row throws.
                        cursor.close();
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(ObservableArrayList<ScheduleListItemViewModel> items) {
                // An older load finishing late is dropped. If loads 1 and 2 run and load 1 ends
                // last, generation 1 is not 2 and its rows are discarded.
                if (generation == loadGeneration) {
                    deliverResult(items);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Adds the session of the row to the schedule (isChecked) or takes it off. A session with
     * limited capacity goes through the steps of the session's page (online, signed in, the
     * user's confirmation) to a reservation with the hub, and its row waits for the answer; any
     * other is changed on the device at once.
     */
    public void toggleAddToScheduleForLimitedCapacitySession(String eventOid, int position, String scheduleItemOid, final boolean isChecked) {
        // A position outside data leaves no row, and scheduleItemOid is then used as the session
        // oid.
        ScheduleListItemViewModel item = (data != null && position >= 0 && position < data.size()) ? data.get(position) : null;
        // The row's activityOid is preferred over its own oid.
        String sessionOid = item == null ? scheduleItemOid
                : !TextUtils.isEmpty(item.activityOid) ? item.activityOid : item.oid;
        Session session = TextUtils.isEmpty(sessionOid) ? null : SyncObject.findFirstByOid(Session.class, sessionOid);
        if (session == null) {
            return;
        }

        // This is broader than SessionRequirements: any non-empty type other than "unlimited"
        // reserves here, but only "limited" gets that path's confirmation step.
        boolean limitedCapacity = ApplicationSettings.isFeatureEnabled("session_capacity")
                && !TextUtils.isEmpty(session.getCapacityType())
                && !"unlimited".equals(session.getCapacityType());
        if (limitedCapacity) {
            if (item != null) {
                // The row stays marked until the broadcast reloads the rows.
                item.isProcessingUserAction = true;
                item.isReservationPending = true;
                // Rebinds the row, which now shows its reservation as pending.
                data.set(position, item);
            }
            // The answer, or a step that stops the request, is broadcast (onBroadcastReceived).
            SessionRequirements.handleSessionSchedulingRequest(eventOid, session, isChecked,
                    TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_LIST_VIEW);
        } else {
            // Without limited capacity, the session is changed on the device with no hub request.
            Session.toggleScheduleSingleAsync(session, isChecked, new ScheduleActionResult.ScheduleActionCallback() {
                @Override
                public void onScheduleActionResult(final ScheduleActionResult result) {
                    // On failure the rows are not reloaded and the callback is not told.
                    if (!result.isSuccessful()) {
                        return;
                    }
                    // Told on the main thread, where the screen listens.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads the rows, so the row shows whether its session is on the schedule.
                            loadScheduleListData(selectedDate, scheduleFilter, searchQuery, true);
                            if (onUserActionsCallback != null) {
                                onUserActionsCallback.onSuccess(result.isAdded());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A session's add or remove was answered or stopped on the way
     * ({@link SessionRegistrationState#ACTION_SCHEDULE_ITEMS_CHANGED}).
     */
    @Override
    protected IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter(SessionRegistrationState.ACTION_SCHEDULE_ITEMS_CHANGED);
    }

    /** The rows load again, so a row waiting for the answer shows where its session stands. */
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        onContentChanged();
        // With no rows loaded yet there is nothing to refresh, so only onContentChanged runs.
        if (data != null) {
            loadScheduleListData(selectedDate, scheduleFilter, searchQuery, true);
        }
    }
}
