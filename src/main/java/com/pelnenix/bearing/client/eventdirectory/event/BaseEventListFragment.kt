/*
 * Shows a pageable list of events in a RecyclerView. The rows come from a loader that each
 * subclass supplies, and a second CursorLoader over locally downloaded events tells the adapter
 * which rows are on the device. Refreshes travel through local broadcasts: pull-to-refresh sends a
 * needs-refresh broadcast, and the receiver registered in onStart calls doRefresh, which restarts
 * the page loader; doSearch restarts it too after storing a new query. Endless scrolling asks the
 * loader for the next page and switches an end-of-list hint and an offline header on and off. The
 * view is built in onCreateView and onViewCreated before onActivityCreated starts both loaders,
 * and EventActionListener handles opening, downloading and deleting rows, including password
 * checks and a deletion confirmation dialog.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventdirectory.controller.DataCenterSwitchDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog
import com.pelnenix.bearing.client.navigation.access.CheckPasswordDelegate
import com.pelnenix.bearing.client.navigation.access.checkEventPassword
import com.pelnenix.bearing.client.navigation.access.downloadEventIntent
import com.pelnenix.bearing.client.navigation.access.openEventIntent
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.EmptyListViewHolder
import com.pelnenix.view.HeaderDecoration
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension

import java.util.HashSet

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

/**
 * Subclasses supply the page loader, its id and the analytics context; the delegated coroutine
 * scope runs on the main dispatcher with a SupervisorJob, so a failing child does not cancel its
 * siblings.
 */
abstract class BaseEventListFragment
: RecyclerFragment(), EventDeletionConfirmDialog.OnDeletedListener,
        EventDeletionConfirmDialog.OnDismissedListener,
        CoroutineScope by CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("BaseEventListFragment") {

    // Created in onCreateView; it holds the loaded rows, the has-more flag and the set of
    // downloaded ids.
    private var adapter: EventsListRecyclerAdapter? = null
    private var helper: ItemTouchHelperExtension? = null
    private var headerDecoration: HeaderDecoration? = null
    // Comes from initLoader or restartLoader; the scroll listener calls loadNextPage on it, and
    // onLoaderReset clears it so no page is requested from a reset loader.
    private var loader: EventsListAsyncTaskLoader? = null
    // Built at most once per view in onStart and cleared in onDestroyView, so the next onStart
    // attaches a fresh listener to the new RecyclerView.
    private var loadMoreListener: EndlessOnScrollListener? = null
    // Non-null only between registerBroadcastReceiver and unregisterBroadcastReceiver, which lets
    // both calls guard against double registration.
    private var broadcastReceiver: BroadcastReceiver? = null
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var emptyListViewHolder: EmptyListViewHolder
    // Taken from the "query" argument, replaced by the saved state and by doSearch; null or empty
    // means plain list mode, and any other value means search mode with pull-to-refresh off and
    // search-specific empty states.
    var query: String? = null; private set


    abstract fun getMetricContext(): TrackedParameterContext
    protected abstract fun createLoader(): Loader<List<Any>>
    protected abstract fun getLoaderId(): Int

    override fun getContentId(): Int = R.layout.events_list_layout

    // No content Uri; rows come from the two loaders started in onActivityCreated.
    override fun getListUri(): Uri? = null




    // The RecyclerView's layout manager must be a LinearLayoutManager, otherwise the cast throws.
    private fun getEndlessOnScrollListener(): EndlessOnScrollListener {
        val manager = recyclerView.layoutManager as LinearLayoutManager
        return object : EndlessOnScrollListener(manager) {
            /**
             * Set by onLoadMore and consumed by the next scroll callback, so the offline header is
             * re-checked once after each page request rather than on every scroll event.
             */
            private var updateHeader = false

            override fun onLoadMore() {
                if (activity != null) {
                    // A page is requested only while the adapter reports more pages and holds more
                    // than one item; with 0 or 1 items nothing is loaded.
                    if (adapter != null && adapter!!.hasMore() && adapter!!.itemCount > 1) {
                        eventsListHint?.visibility = View.GONE
                        loader?.loadNextPage()
                    }
                }

                // Set even when no page was requested or the fragment is detached, so the next
                // scroll still refreshes the header.
                updateHeader = true
            }

            override fun onReachEnd() {
                // The end hint appears only when no more pages remain, not at the end of a page
                // that is still loading.
                if (adapter != null && !adapter!!.hasMore()) {
                    showEventsListHint()
                }
            }

            override fun onLeaveEnd() {
                hideEventsListHint()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (updateHeader) {
                    updateOfflineHeader()
                    updateHeader = false
                }
            }
        }
    }

    // Builds a new builder on each access, so callers can append their own parameters; every URL
    // carries agent=android.
    protected val baseEventDirectoryUrl: Uri.Builder get() {
        val baseUriString = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_LIST_DIRECTORY).toString()
        val baseUri = Uri.parse(baseUriString).buildUpon()

        return baseUri.appendQueryParameter("agent", "android")
    }

    // Each click creates a new dialog, and it is shown only while fragmentManager is non-null.
    private fun getOpenDataCenterSwitchListener(): (View) -> Unit = {
        DataCenterSwitchDialog.newInstance(if (AuthenticationHelper.isAuthenticated()) 2 else 3)
                .let {
                    fragmentManager?.let { fm ->
                        it.show(fm, null)
                    }
                }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The superclass inflates the layout and sets up recyclerView, which the lines below use.
        val root: View? = super.onCreateView(inflater, container, savedInstanceState)

        adapter = EventsListRecyclerAdapter()
        adapter!!.setEventActionListener(EventActionListener())
        // Starts as true so the scroll listener may request pages before the first load has
        // reported whether more exist.
        adapter!!.setHasMore(true)

        recyclerView.adapter = adapter

        // First access of the lazy itemTouchHelperCallback, which enables the swipe actions on
        // rows.
        helper = ItemTouchHelperExtension(itemTouchHelperCallback)
        helper?.attachToRecyclerView(recyclerView)

        // Inflated without a parent and wrapped in headerDecoration; updateOfflineHeader adds or
        // removes it depending on connectivity.
        val offlineStateView = inflater.inflate(R.layout.offline_state_list_view, null)

        if (ApplicationDelegate.isAttendeeHubApp()) {
            val offlineTextView = offlineStateView.findViewById<TextView>(R.id.offline_state_list_view)
            offlineTextView.setText(R.string.directory_cc_app_offline_event_list_message)
        }

        headerDecoration = HeaderDecoration(offlineStateView)

        // A confirmation dialog restored by the fragment manager would still point at the old
        // fragment instance, so its listeners are re-bound to this one.
        val dialogFragment = fragmentManager?.findFragmentByTag(EventDeletionConfirmDialog.TAG) as EventDeletionConfirmDialog?

        dialogFragment?.let {
            it.setOnDeletedListener(this)
            it.setOnDismissedListener(this)
        }

        val args = arguments
        // Initial value; onViewCreated replaces it with a saved query if there is one.
        query = args?.getString("query")

        eventsListHint = root?.findViewById(R.id.events_list_hint)

        if (ApplicationDelegate.isCustomApp()){
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_button_color))
            // Alpha is on a 0–255 scale, so the hint keeps only a faint tint of the button color.
            eventsListHint?.background?.alpha = 15
        } else {
            eventsListHint?.setBackgroundColor(resources.getColor(R.color.app_navigation_bar_color))
        }

        //Setting for Data Center
        dataCenterNotice = root?.findViewById(R.id.events_list_hint_data_center_notice)
        dataCenterEmptyState = root?.findViewById(R.id.data_center_empty_state)

        // When the data center switch is on, the hint texts are replaced and both the hint action
        // and the empty-state action open the switch dialog.
        if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
            (root?.findViewById<View>(R.id.events_list_hint_header) as TextView).setText(R.string.data_center_switch_hint_header)
            (root.findViewById<View>(R.id.events_list_hint_body) as TextView).setText(R.string.data_center_switch_hint_body)

            dataCenterNotice?.setBackgroundColor(resources.getColor(R.color.app_button_color))
            dataCenterNotice?.background?.alpha = 20

            root.findViewById<TextView>(R.id.events_list_hint_action).let {
                it.visibility = View.VISIBLE
                it.setOnClickListener(getOpenDataCenterSwitchListener())
            }

            root.findViewById<View>(R.id.data_center_empty_state_action).let {
                it.setOnClickListener(getOpenDataCenterSwitchListener())
            }
        }

        return root
    }

    // Saves the current empty-state item and query so that onViewCreated can restore the same
    // empty view and mode.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("emptyStateParcelable", emptyListViewHolder.emptyListItem)
        outState.putString("query", query)

        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A restored query takes precedence over the argument read in onCreateView.
        val emptyListItem = savedInstanceState?.getParcelable("emptyStateParcelable") as EmptyListViewHolder.EmptyListItem?
        savedInstanceState?.getString("query")?.let { query = it }

        // Runs after the query is restored because setupEmptyView reads it.
        setupEmptyView(view, emptyListItem)

        swipeRefreshLayout = view.findViewById(R.id.list_swipe_refresh)
        // The receiver registered in registerBroadcastReceiver performs the actual refresh
        swipeRefreshLayout.setOnRefreshListener {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(Intent("com.pelnenix.eventDirectory.needsRefresh"))
        }
        // Pull-to-refresh is available only in list mode, never while a search query is set.
        swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)

        // Raises the hint above the swipe layout so it draws on top of the list.
        eventsListHint?.z = swipeRefreshLayout.z + 100
    }

    // Without a saved item the holder is rebuilt and its contents recomputed; with one, the saved
    // item is reused and only the data-center empty state is restored, for a non-empty query while
    // the switch is enabled.
    private fun setupEmptyView(view: View?, emptyListItem: EmptyListViewHolder.EmptyListItem?) {
        if (emptyListItem == null) {
            this.emptyListViewHolder = EmptyListViewHolder(view)
            updateEmptyView()
        } else {
            this.emptyListViewHolder = EmptyListViewHolder(view, emptyListItem)

            if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
                query?.let {
                    if (!TextUtils.isEmpty(it)) {
                        dataCenterEmptyState?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    // Clears every element first, then picks the search or list variant based on whether query is
    // empty.
    fun updateEmptyView() {
        this.emptyListViewHolder.hideAllElements()
        dataCenterEmptyState?.visibility = View.GONE

        if (!TextUtils.isEmpty(query)) {
            updateSearchEmptyView()
        } else {
            updateListEmptyView()
        }
    }

    // Online without the switch shows the search icon and texts; online with the switch shows the
    // data-center empty state instead; offline shows only the offline search title.
    private fun updateSearchEmptyView() {
        if (NetworkAvailabilityCheck.isOnline) {
            if (!ApplicationDelegate.isDataCenterSwitchEnabled()) {
                emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
                emptyListViewHolder.setTitleText(getString(R.string.directory_search_result_empty_set_title))
                emptyListViewHolder.setDescriptionText(getString(R.string.directory_search_result_empty_set_body))
            } else {
                dataCenterEmptyState?.visibility = View.VISIBLE
            }
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_search_message))
        }
    }

    // Online shows the empty-list icon and texts; offline shows an app-specific offline title.
    private fun updateListEmptyView() {
        if (NetworkAvailabilityCheck.isOnline) {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty)
            emptyListViewHolder.setTitleText(getString(R.string.directory_event_list_empty_set_title))
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_event_list_empty_set_body))
        } else {
            val message = if (ApplicationDelegate.isAttendeeHubApp()) R.string.directory_cc_app_offline_event_list_message else R.string.directory_offline_event_list_message
            emptyListViewHolder.setTitleText(getString(message))
            emptyListViewHolder.setIconDrawableRes(0)
        }
    }

    // Shows the spinner, resets the scroll listener's loading state and restarts the loader, then
    // recomputes the empty view and header; onLoadFinished later stops the spinner.
    fun doRefresh() {
        swipeRefreshLayout.isRefreshing = true
        loadMoreListener?.resetLoadingState()

        if (activity != null) {
            // restartLoader builds a new loader through createLoader, which must return an
            // EventsListAsyncTaskLoader or this cast throws.
            loader = loaderManager.restartLoader(getLoaderId(), null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
        }

        updateEmptyView()
        updateOfflineHeader()
    }

    fun doSearch(query: String?) {
        // Stored before the restart so that the empty view and any loader reading query see the
        // new value.
        this.query = query

        if (activity != null) {
            hideEventsListHint()
            // Passing null forces a fresh empty-view holder whose contents match the new query.
            setupEmptyView(view, null)

            loader = loaderManager.restartLoader(getLoaderId(), null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
            recyclerView.scrollToPosition(0)
            swipeRefreshLayout.isEnabled = TextUtils.isEmpty(query)
        }
    }


    // onCreateView has already created the adapter, so the loader callbacks can use it.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initLoader reuses a loader that survived a configuration change instead of reloading
        // from scratch.
        loader = loaderManager.initLoader(getLoaderId(), null, LightWeightEventsLoaderCallback()) as EventsListAsyncTaskLoader
        loaderManager.initLoader(R.id.cc_ed_downloaded_events_loader, null, DownloadedEventsLoaderCallback())
    }

    override fun onStart() {
        super.onStart()

        // Guards against adding a second listener on each restart while the same view is alive.
        if (loadMoreListener == null) {
            loadMoreListener = getEndlessOnScrollListener()
            recyclerView.addOnScrollListener(loadMoreListener)
        }

        // Broadcasts sent while stopped are missed, so the header is re-checked here in case
        // connectivity changed meanwhile.
        registerBroadcastReceiver()
        updateOfflineHeader()
    }

    override fun onResume() {
        super.onResume()
        // Collapses any row left swiped open before the fragment was paused.
        helper?.closeOpenedPreItem()
    }

    override fun onDialogDismissed() {
        helper?.closeOpenedPreItem()
    }

    override fun onStop() {
        super.onStop()
        unregisterBroadcastReceiver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadMoreListener = null
    }

    // Called by the confirmation dialog and by the broadcast receiver for deletions made in other
    // lists.
    override fun onEventDeleted(lightWeightEvent: LightWeightEvent) {

        if (shouldRemove(lightWeightEvent)) {
            adapter?.removeAnEvent(lightWeightEvent)
        }

        val activity = activity
        // Only when hosted by EventDirectoryController, and only while its search is collapsed, is
        // the search screen re-checked after a deletion.
        if (activity is EventDirectoryController) {
            val searchParcel = activity.searchParcel
            if (!searchParcel.isSearchExpanded) {
                activity.checkShowingSearchScreen()
            }
        }
    }

    // Rows are removed only for hidden events or in the attendee hub app; otherwise the row stays
    // in the list.
    private fun shouldRemove(event: LightWeightEvent): Boolean {
        return "hidden" == event.type || ApplicationDelegate.isAttendeeHubApp()
    }

    inner class EventActionListener : IEventAction {

        override fun openEvent(lightWeightEvent: LightWeightEvent, isDownloaded: Boolean) {
            // Captures the current query; it is passed to the password check and used as the short
            // code for downloads.
            val query = query
            // An already downloaded event logs an OPEN action, any other event logs a DOWNLOAD
            // action.
            logMetricForEventAction(if (isDownloaded) TrackedParameterValue.EVENT_ACTION_OPEN else TrackedParameterValue.EVENT_ACTION_DOWNLOAD, lightWeightEvent)

            //the option to check the password needs to happen when it's locked and first time running
            if ("locked" == lightWeightEvent.type && !PreferencesHelper.hasEventOpenedBefore(lightWeightEvent.oid)) {


                // Locked events need a password check only until they have been opened once; later
                // opens go straight to the intents below.
                checkEventPassword(context, query, lightWeightEvent, isDownloaded, this@BaseEventListFragment, object : CheckPasswordDelegate {
                    // Set in startProgress, so startProgress must run before stopProgress.
                    private lateinit var progressDialog: ThemedProgressDialogFragment

                    override val metricContext: TrackedParameterContext
                        get() = getMetricContext()


                    override fun startProgress() {
                        val dialog = ThemedProgressDialogFragment()
                        dialog.setStyle(ThemedProgressDialogFragment.Style.APP)
                        dialog.show(fragmentManager, "themed_progress_dialog_fragment")
                        progressDialog = dialog
                    }

                    override fun stopProgress() {
                        progressDialog.dismissAllowingStateLoss()
                    }

                    override fun onError(response: ErrorHttpResult) {
                        CheckEventAccessDialog.newInstance(lightWeightEvent, metricContext, isDownloaded)
                                .show(fragmentManager, null)
                    }

                    override fun onSucess(intent: Intent) {
                        // Starts the activity only while the fragment is still attached to a host.
                        if (host != null) {
                            startActivity(intent)
                        }
                    }
                })
            } else {
                if (isDownloaded) {
                    startOpenEventIntent(lightWeightEvent, null)
                } else {
                    startDownloadEventIntent(lightWeightEvent, query)
                }
            }
        }

        private fun startDownloadEventIntent(lightWeightEvent: LightWeightEvent, shortCode: String?) {
            startActivity(downloadEventIntent(context, lightWeightEvent, shortCode, "", getMetricContext()))
        }

        private fun startOpenEventIntent(lightWeightEvent: LightWeightEvent, eventSecret: String?) {
            startActivity(openEventIntent(context, lightWeightEvent, eventSecret))
        }

        /**
         * Logs the action, then shows a confirmation dialog; the tag lets onCreateView find and
         * re-bind it after the fragment is recreated.
         */
        override fun deleteEvent(lightWeightEvent: LightWeightEvent) {
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, lightWeightEvent)

            EventDeletionConfirmDialog.newInstance(lightWeightEvent).apply {
                setOnDeletedListener(this@BaseEventListFragment)
                setOnDismissedListener(this@BaseEventListFragment)
                this@BaseEventListFragment.fragmentManager?.let { show(it, EventDeletionConfirmDialog.TAG) }
            }
        }

        private fun logMetricForEventAction(actionValue: TrackedParameterValue, event: LightWeightEvent) {
            AnalyticsEngine.logEventDirectoryMetrics(getMetricContext(), TrackedActionType.EVENT_DIRECTORY_ACTION,
                    event, actionValue)
        }
    }

    // Does nothing if a receiver is already registered; registration uses LocalBroadcastManager
    // with the application context.
    fun registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if ("com.pelnenix.userUpdated" == intent.action || "com.pelnenix.eventDirectory.needsRefresh" == intent.action) {
                        doRefresh()
                    } else if ("com.pelnenix.event.HiddenEventDeleted" == intent.action) {
                        // Deletions sent from this same loader id, or with no id, are ignored;
                        // only deletions made in other lists are applied here.
                        val loaderId = intent.getIntExtra("ParamLoaderId", -1)

                        if (loaderId == getLoaderId() || loaderId == -1) {
                            return
                        }

                        val deletedEvent = intent.getParcelableExtra<LightWeightEvent>("ParamDeleteHiddenEvent")
                        onEventDeleted(deletedEvent)
                    }
                }
            }

            val intentFilters = IntentFilter()
            addIntentFilters(intentFilters)

            // Always true here, since the receiver was assigned just above.
            if (broadcastReceiver != null) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver!!, intentFilters)
            }
        }
    }

    private fun addIntentFilters(intentFilters: IntentFilter) {
        intentFilters.addAction("com.pelnenix.eventDirectory.needsRefresh")
        intentFilters.addAction("com.pelnenix.userUpdated")
        intentFilters.addAction("com.pelnenix.event.HiddenEventDeleted")
    }

    // Safe to call repeatedly; after unregistering, a later onStart registers a new receiver.
    fun unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver!!)
            broadcastReceiver = null
        }
    }

    // Removing first keeps the decoration from being added twice when the list is already offline.
    private fun showOfflineHeader() {
        recyclerView.removeItemDecoration(headerDecoration)
        recyclerView.addItemDecoration(headerDecoration)
    }

    private fun hideOfflineHeader() {
        recyclerView.removeItemDecoration(headerDecoration)
    }

    private fun updateOfflineHeader() {
        if (NetworkAvailabilityCheck.isOnline) {
            hideOfflineHeader()
        } else {
            showOfflineHeader()
        }
    }

    fun showEventsListHint() {
        // The data-center notice appears only when the switch is enabled and the selected center
        // is "eu"; otherwise it is hidden.
        if (ApplicationDelegate.isDataCenterSwitchEnabled() && "eu" == PreferencesHelper.getSelectedAppDataCenter()) {
            dataCenterNotice?.visibility = View.VISIBLE
        } else {
            dataCenterNotice?.visibility = View.GONE
        }

        val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        // Fades in over 300 ms, while hideEventsListHint fades out in 150 ms; in both, visibility
        // changes at once as the animation starts.
        fadeInAnimation.duration = 300
        eventsListHint?.startAnimation(fadeInAnimation)
        eventsListHint?.visibility = View.VISIBLE
    }

    fun hideEventsListHint() {
        val fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        fadeOutAnimation.duration = 150
        eventsListHint?.startAnimation(fadeOutAnimation)
        eventsListHint?.visibility = View.GONE
    }

    // Looked up in onCreateView; null before then or when the layout lacks the view, which is why
    // every use is null-safe.
    private var dataCenterNotice: TextView? = null
    private var dataCenterEmptyState: LinearLayout? = null
    private var eventsListHint: LinearLayout? = null
    // Lazy so that the factory runs only on first use, in onCreateView.
    private val itemTouchHelperCallback: ItemTouchHelperExtension.Callback by lazy { itemTouchHelperCallbackFactory() }

    inner class LightWeightEventsLoaderCallback : LoaderManager.LoaderCallbacks<List<Any>> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Any>> {
            return createLoader()
        }

        /**
         * Hides the hint, stops the spinner, copies the has-more flag from the loader and swaps in
         * the rows, then resets the listener's end state and re-checks it against the new rows.
         */
        override fun onLoadFinished(loader: Loader<List<Any>>, data: List<Any>?) {
            hideEventsListHint()
            swipeRefreshLayout.isRefreshing = false

            if (loader is EventsListAsyncTaskLoader) {
                adapter?.setHasMore(loader.hasMore())
            }

            adapter?.swapData(data)

            loadMoreListener?.resetAtEnd()
            loadMoreListener?.checkHasReachedEnd()
        }

        override fun onLoaderReset(loader: Loader<List<Any>>) {
            swipeRefreshLayout.isRefreshing = false
            // Clears the outer field, not the parameter, so onLoadMore stops using the reset
            // loader.
            this@BaseEventListFragment.loader = null
        }
    }


    // Supplies the ids of downloaded events so the adapter can tell downloaded rows from the rest.
    inner class DownloadedEventsLoaderCallback : LoaderManager.LoaderCallbacks<Cursor> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

            // Reads only the oid column of rows whose is_downloaded is 1; context must be
            // attached, or the !! throws.
            return CursorLoader(context!!
                , AppContentProvider.getEventsUri()
                , arrayOf("oid")
                , "is_downloaded = ?"
                , arrayOf("1")
                , null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            // A null or empty cursor still yields an empty set that is passed to the adapter.
            val downloadedIds = HashSet<String>()

            data?.let {
                if (it.moveToFirst()) {
                    do {
                        downloadedIds.add(it.getString(it.getColumnIndex("oid")))
                    } while (it.moveToNext())
                }
            }

            adapter?.swapDownloadedEvent(downloadedIds)
        }

        /**
         * Nothing from the cursor is kept after onLoadFinished, so there is nothing to release
         * here.
         */
        override fun onLoaderReset(loader: Loader<Cursor>) {}

    }

    companion object
}
