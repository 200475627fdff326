package com.pelnenix.bearing.client.eventguide.schedule;

import android.databinding.ObservableArrayList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenix.arch.lifecycle.ViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleItemAnimator;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.ScheduleDialogHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyScheduleRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A basic schedule list fragment. It displays the schedule items loaded by its view model
 * and lets the user add sessions to their schedule.
 */
public class BaseScheduleListFragment extends RecyclerFragment {

    protected ScheduleListRecyclerAdapter adapter;
    protected BaseScheduleListViewModel listViewModel;
    protected ScheduleFilter scheduleFilter;
    protected ScheduleDialogHelper scheduleDialogHelper;
    private EntityPolicyHelper entityPolicyHelper;
    private boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers are created fresh on every onCreate, including after a configuration
        // change; only the view model survives it.
        entityPolicyHelper = new EntityPolicyHelper();
        scheduleDialogHelper = new ScheduleDialogHelper();

        // Retain the view model on config changes
        listViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(), getListViewModelClass());

        // Trigger data reloading if the data changed
        listViewModel.setObservedUri(getObservedUri());

        // Filter source priority: the view model's copy after a recreate, then the
        // "filterQueryString" argument, then the activity intent's data string. A null or empty
        // string at any step falls through to the next.
        Bundle arguments = getArguments();

        // Restore SchedulerFilter from saved instance state or arguments
        if (savedInstanceState != null) {
            // View model preserves scheduleFilter after configuration change.
            // Restore it from view model on orientation change
            scheduleFilter = listViewModel.getScheduleFilter();
        } else {
            // Restore scheduleFilter from arguments
            if (arguments != null && !TextUtils.isEmpty(arguments.getString("filterQueryString"))) {
                scheduleFilter = new ScheduleFilter(arguments.getString("filterQueryString"));
            }
        }

        // Restore scheduleFilter from intent
        // If both arguments and intent exist, prefer arguments
        if (scheduleFilter == null && !TextUtils.isEmpty(getActivity().getIntent().getDataString())) {
            scheduleFilter = new ScheduleFilter(getActivity().getIntent().getDataString());
        }

        // In case we have a scheduleFilter, let's initialize the view model with it.
        listViewModel.setInitialScheduleFilter(scheduleFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The recycler view must exist before the divider and animator are attached, so the base
        // view is inflated first.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final DividerItemDecoration dividerDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(dividerDecoration);
        getRecyclerView().setItemAnimator(new ScheduleItemAnimator());
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        // A non-empty "launch_item_display_name" extra replaces the activity title; an absent or
        // empty extra keeps the existing title.
        final String focusedScheduleItemDisplayName = getActivity().getIntent().getStringExtra("launch_item_display_name");
        if (!TextUtils.isEmpty(focusedScheduleItemDisplayName)) {
            getActivity().setTitle(focusedScheduleItemDisplayName);
        }

        // Callbacks are attached before loading, so a load that finishes right away still reaches
        // this fragment.
        setupViewModelCallbacks();

        // Pages hidden inside a pager skip analytics and loading here; setUserVisibleHint does
        // both when the page is shown.
        if (getUserVisibleHint()) {
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Callbacks are cleared on every stop so the view model holds no reference to a stopped
        // fragment.
        clearViewModelCallbacks();

        if (getUserVisibleHint()) {
            // During a rotation the recreated fragment reloads by itself, so change-driven reloads
            // are only armed for a real stop.
            enableReloadWhenContentChanged(!getActivity().isChangingConfigurations());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when visibility actually flips. isAdded() stops a hint that arrives before
        // attachment from loading with no activity; onStart then does the load.
        if (!isVisibleToUser && isVisible) {
            // This fragment became invisible to user, reload once the content changes
            enableReloadWhenContentChanged(true);
        } else if (isVisibleToUser && !isVisible && isAdded()){
            // This fragment became visible to user, let's load data from CP and track analytics.
            triggerPageViewedGameAchievement();
            logEventPageViewedMetrics();
            loadData(false);
        }

        // In case no loading required, make sure we still have the correct visibility value.
        isVisible = isVisibleToUser;
    }

    /**
     * Log the page view. If the scheduleFilter isn't null, and has an actual filter applied,
     * the filtered list type is tracked.
     */
    protected void logEventPageViewedMetrics() {
        // The view title is the only extra tracked value; the fragment arguments are passed along
        // to the engine unchanged.
        TrackedParameterMap valuesMap = new TrackedParameterMap();
        valuesMap.put(TrackedParameterType.VIEW_TITLE, getAnalyticsTitle());
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED
                , getAnalyticsType()
                , "activities"
                , getArguments()
                , valuesMap);
    }

    protected void triggerPageViewedGameAchievement() {
        triggerGameAchievement(PlayerAction.TriggerName.VIEW_SCHEDULE);
    }

    protected void triggerGameAchievement(PlayerAction.TriggerName action) {
        // Achievements are recorded only when hosted by a GuideActivity; any other host silently
        // drops them.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity)getActivity()).registerPlayerAction(action);
        }
    }

    /**
     * Get analytics page view title.
     * @return the analytics page view title.
     */
    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_schedule_page_view_title);
    }

    /**
     * Get the tracked parameter type.
     * @return the filtered list type if a filter is applied, otherwise the plain list type.
     */
    protected TrackedParameterType getAnalyticsType() {
        if (scheduleFilter != null && scheduleFilter.hasFilter()) {
            return TrackedParameterType.VIEW_TYPE_FILTERED_LIST;
        } else {
            return TrackedParameterType.VIEW_TYPE_LIST;
        }
    }

    /**
     * Load data from data source.
     * @param forceReload Whether to force refresh the data.
     */
    protected void loadData(boolean forceReload) {
        // The base list has no day section or search query; only the current filter narrows it.
        loadList(null, scheduleFilter, null, forceReload);
    }

    /**
     * When the list is empty, set the EmptyScheduleRecyclerView to display the correct
     * default layout.
     * @return 1 (filtered empty view) if the scheduleFilter is not null and has a filter,
     * otherwise 0 (plain empty view).
     */
    protected int getListEmptyViewMode() {
        // Must agree with getAnalyticsType: a filter counts only when it is present and
        // hasFilter() is true.
        return (scheduleFilter != null && scheduleFilter.hasFilter()) ? 1 : 0;
    }

    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return BaseScheduleListViewModel.class;
    }

    protected Uri getObservedUri() {
        // The URI the view model watches for content changes. It is built from the selected event
        // at the time of the call.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build();
    }

    protected void setupViewModelCallbacks() {
        if (listViewModel != null) {
            listViewModel.setCallback(getOnListFinishLoadingCallback());
            listViewModel.setOnUserActionsCallback(getOnUserActionCallback());
        }
    }

    protected void clearViewModelCallbacks() {
        if (listViewModel != null) {
            listViewModel.clearCallback();
            listViewModel.clearUserAction();
        }
    }

    protected boolean loadList(String daySection, ScheduleFilter scheduleFilter, String searchQuery, boolean forceLoad) {
        return listViewModel.loadScheduleListData(daySection, scheduleFilter, searchQuery, forceLoad);
    }

    @Override
    protected Uri getListUri() {
        // Loading goes through the view model, not a list URI, so none is supplied.
        return null;
    }

    @Override
    protected int getContentId() {
        return R.layout.schedule_list_layout;
    }

    protected int getListHeaderDisplayMode() {
        // 0 is the plain header mode; subclasses return 1 to show day headers.
        return 0;
    }

    protected ViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemViewModel>> getOnListFinishLoadingCallback() {
        return new ViewModel.ViewModelCallbacks<ObservableArrayList<ScheduleListItemViewModel>>() {
            @Override
            public void onLoadFinished(ObservableArrayList<ScheduleListItemViewModel> oldValue, ObservableArrayList<ScheduleListItemViewModel> newValue) {
                // With no selected event there is no time zone or settings to build items from, so
                // the result is dropped.
                Event activeEvent = Event.getSelectedEvent();
                if (activeEvent == null) {
                    return;
                }
                final String eventOid = activeEvent.getOid();
                // The adapter is built once, on the first load, and keeps that event's time zone
                // and time format for the fragment's lifetime. Later loads only swap its items.
                if (adapter == null) {
                    adapter = new ScheduleListRecyclerAdapter(TimeZone.getTimeZone(activeEvent.getTimeZone()),
                            getEventTimeFormat(activeEvent));
                    adapter.setOnToggleListener(new ScheduleListRecyclerAdapter.OnToggleListener() {
                        @Override
                        public void onChange(final int position, final String scheduleItemOid, boolean isChecked, final boolean isPast) {
                            if (isChecked) {
                                triggerGameAchievement(PlayerAction.TriggerName.ADD_SESSION);
                            }
                            // Handle add to schedule action.
                            handleAddToScheduleAction(eventOid, position, scheduleItemOid, isChecked);
                        }
                    });
                }

                // If we loaded data previously, don't automatically scroll to the most recent item.
                boolean shouldScrollToDate = (oldValue == null);
                ((EmptyScheduleRecyclerView) getRecyclerView()).setEmptyViewMode(getListEmptyViewMode());
                // Header mode, scheduling switches and items are applied on every load, because
                // the filter, day or event settings may have changed since the last one.
                adapter.setHeaderDisplayMode(getListHeaderDisplayMode());
                adapter.setScheduleAddEnabled(activeEvent.isSessionSchedulingEnabled());
                adapter.setSessionCapacityIntegrationEnabled(activeEvent.getSessionCapacityIntegrationEnabled());
                adapter.setItems(newValue);
                // Setting the same adapter again would reset scroll state, so it is attached only
                // once.
                if (getRecyclerView().getAdapter() != adapter) {
                    getRecyclerView().setAdapter(adapter);
                }
                setLoading(false);
                // Auto-scroll runs after setLoading(false) and after the adapter is attached, so
                // it targets the new items.
                handleAutoScrolledPosition(shouldScrollToDate);
                postOnLoadFinished();
            }
        };
    }

    protected BaseScheduleListViewModel.OnUserActionsCallback getOnUserActionCallback() {
        return new BaseScheduleListViewModel.OnUserActionsCallback() {
            @Override
            public void onSuccess(boolean isSessionAdded) {
                if (isSessionAdded) {
                    // The application context is used so the toast still works if the fragment has
                    // detached when the callback fires.
                    Toast.makeText(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getResources().getString(R.string.schedule_added_to_schedule_message), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Hook for subclasses; runs at the end of every successful load.
     */
    protected void postOnLoadFinished() {

    }

    protected void handleAutoScrolledPosition(boolean shouldScrollToDate) {
        Event activeEvent = Event.getSelectedEvent();
        if (activeEvent == null) {
            return;
        }
        RecyclerView scheduleList = getRecyclerView();
        if (scheduleList == null) {
            return;
        }

        if (shouldScrollToDate) {
            // "Now" is taken in the event's time zone so it is compared against session times in
            // that zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
            int desiredItemPosition = adapter.getClosestPositionToDate(calendar);
            // -1 means no item is closest, for example when the list is empty. The list then falls
            // back to the top.
            if (desiredItemPosition == -1) {
                desiredItemPosition = 0;
            }
            scheduleList.scrollToPosition(desiredItemPosition);
        }
    }

    /**
     * Returns the {@link java.text.SimpleDateFormat} that should be used to format all {@link java.util.Date} times
     * according to the user's locale.
     * @param activeEvent the user's activeEvent that will be used to display dates/times.
     * @return the {@link java.text.SimpleDateFormat} that used to format all {@link java.util.Date} times
     * according to the user's locale.
     */
    private SimpleDateFormat getEventTimeFormat(Event activeEvent) {
        SimpleDateFormat timeFormatter;
        // Follows the device's 12/24-hour setting, e.g. "14:05" versus "2:05 PM". The time zone is
        // the event's, not the device's.
        if (DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
            timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        timeFormatter.setTimeZone(TimeZone.getTimeZone(activeEvent.getTimeZone()));
        return timeFormatter;
    }

    protected void handleAddToScheduleAction(String eventOid, int clickedItemPosition, String scheduleItemOid, boolean isChecked) {

        if (listViewModel != null) {
            // Both adding and removing go through this one call; isChecked says which.
            listViewModel.toggleAddToScheduleForLimitedCapacitySession(
                    eventOid
                    , clickedItemPosition
                    , scheduleItemOid
                    , isChecked);
        }
    }

    protected void enableReloadWhenContentChanged(boolean enableReloadWhenChanged) {
        if (listViewModel != null) {
            listViewModel.setEnableReloadWhenContentChanged(enableReloadWhenChanged);
        }
    }
}
