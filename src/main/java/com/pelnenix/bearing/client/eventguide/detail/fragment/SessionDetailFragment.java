/*
 * Shows one session's detail screen as a single RecyclerView list built from section binders.
 * buildOtherObjects adds binders in a fixed order: the main section, optional live Q&A, then
 * description, presenters, polls, surveys, subsessions, photos, related sessions, documents and
 * tags; poll or survey alert banners are inserted at index 1. onFinishFetchingAllRelatedObjects
 * attaches that adapter to the view, restores the scroll position, and starts the live Q&A and
 * photo requests. Cached related data is written to the instance-state Bundle so a recreated
 * fragment skips those queries. From onStart to onStop, a local broadcast receiver and a content
 * observer refresh the list when user, schedule, photo or live Q&A data change.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionPhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerActions;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.SurveyPollAlertBanner;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives bottom-bar row clicks through bottomButtonClicked, and a skipped optional login through
 * onOptionalLoginIgnored, which carries out the bookmark toggle anyway.
 */
public class SessionDetailFragment extends ShareableDetailFragment<Session> implements
        DetailOptionallyLoginCallback, SessionDetailMainCallback
{
	/**
	 * Log tag passed to every CCLogger call in this class.
	 */
	private static final String TAG = "SessionDetailFragment";

	/**
	 * Created in onCreate; handleToggleBookmark uses it to write the new bookmark value
	 * asynchronously.
	 */
	private BookmarkHelper bookmarkHelper;
    /**
     * Created fresh on every onStart and set back to null in onStop after it is unregistered, so
     * each start/stop pair has exactly one live receiver.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Created on every onStart, but registered only when a selected event with a non-empty content
     * URI exists.
     */
    private ContentObserver contentObserver;
    /**
     * Assigned only once related objects have finished loading; it stays null before that, which
     * is why onPause checks it.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced on each buildOtherObjects run. The banner callbacks read this field at click time
     * instead of capturing the local adapter.
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * Layout-manager scroll state. It is captured in onPause, stored in the Bundle, and re-applied
     * when the adapter is attached.
     */
    private Parcelable listState;
    /**
     * The fields from here to relatedSessions are cached section data. Null means the data has not
     * been built yet, and buildOtherObjects then queries it. An empty list means it was built and
     * the section is left out.
     */
    private SessionDetailMainSection relatedMainData;
    private ExpandableText descriptionData;
    private List<Presenter> relatedPresenters;
    private List<Tag> relatedTags;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<SessionRow> relatedSubsessions;
    private List<SessionRow> relatedSessions;
    /**
     * The live Q&A header binder and content binder exist only when the live_qa feature is on.
     * Otherwise they stay null, and updateLiveQAState skips its update.
     */
    private SectionHeaderDataBinder liveQASectionHeaderBinder;
    private LiveQADataBinder liveQaDataBinder;
    /**
     * Set only when the photos section is added to the list; populatePhotos does nothing while it
     * is null.
     */
    private SessionPhotoDataBinder photoDataBinder;
    /**
     * Set by a successful camera result and cleared in onResume, which is where the share dialog
     * is actually opened.
     */
    private boolean launchPhotoSharingDialog;
	/**
	 * Location of the captured photo. It is kept in the Bundle as its string form and turned back
	 * into a Uri with Uri.parse on restore.
	 */
	private Uri imagePath = null;
    /**
     * Holds planner-created and user-created photos, each with its own loaded state. It survives
     * recreation through the Bundle.
     */
    private DetailPhotosModel relatedPhotos;
    /**
     * Starts the remote photo fetch. Its result comes back only as the fetchPhotosFinished or
     * fetchPhotosFailed broadcast.
     */
    private SessionUserPhotosFetcher photosFetcher;
    /**
     * Decides whether onStart registers the view-session player action.
     */
    private GameState gameState;

	/**
	 * Each cached list is stored as a typed Parcelable array, or as null when it was never built,
	 * so onCreate can tell "not built" apart from "built but empty". Each key must match the one
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("session_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);
		outState.putParcelableArray("session_tags", relatedTags != null ? relatedTags
				.toArray(new Tag[relatedTags.size()]) : null);
		outState.putParcelableArray("session_presenters", relatedPresenters != null ? relatedPresenters
				.toArray(new Presenter[relatedPresenters.size()]) : null);
		outState.putParcelableArray("polls", relatedPolls != null ? relatedPolls
				.toArray(new Survey[relatedPolls.size()]) : null);
        outState.putParcelableArray("surveys", relatedSurveys != null ? relatedSurveys
                .toArray(new Survey[relatedSurveys.size()]) : null);
		outState.putParcelableArray("subsessions", relatedSubsessions != null ? relatedSubsessions
				.toArray(new SessionRow[relatedSubsessions.size()]) : null);
		outState.putParcelableArray("related_sessions", relatedSessions != null ? relatedSessions
				.toArray(new SessionRow[relatedSessions.size()]) : null);
        outState.putParcelable("recycler_layout_position", listState);
        // The key is written only for a non-null path; onCreate checks for a missing string before
        // parsing.
        if (imagePath != null) {
            outState.putString("imagePath", imagePath.toString());
        }
        outState.putParcelable("allRelatedPhotos", relatedPhotos);
        // Turning the flag off before saving means a fragment restored from this Bundle will not
        // register VIEW_SESSION_DETAIL again in onStart. This instance also stops registering it
        // from this point on.
        gameState.setRegisterPlayerAction(false);
        outState.putParcelable("game_state", gameState);
	}

    /**
     * Each saved array is converted back to a typed list only when it is present. A missing key
     * leaves the field null, so buildOtherObjects queries that data again. Without a saved state,
     * a new GameState is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bookmarkHelper = new BookmarkHelper();
        // Restoring data from saved state
        if (savedInstanceState != null)
        {
            // Applied to the layout manager once the adapter is attached in
            // onFinishFetchingAllRelatedObjects.
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("session_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");
            relatedPhotos = savedInstanceState.getParcelable("allRelatedPhotos");
            Parcelable[] parceledPresenters = savedInstanceState.getParcelableArray("session_presenters");
            if (parceledPresenters != null)
            {
                relatedPresenters = SyncObject.restoreObjectFromParcelableArray(parceledPresenters, Presenter.class);
            }
            Parcelable[] parceledPolls = savedInstanceState.getParcelableArray("polls");
            if (parceledPolls != null)
            {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(parceledPolls, Survey.class);
            }
            Parcelable[] parceledSurveys = savedInstanceState.getParcelableArray("surveys");
            if (parceledSurveys != null)
            {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(parceledSurveys, Survey.class);
            }
            Parcelable[] parceledSubsessions = savedInstanceState.getParcelableArray("subsessions");
            if (parceledSubsessions != null)
            {
                relatedSubsessions = SyncObject.restoreObjectFromParcelableArray(parceledSubsessions, SessionRow.class);
            }
            Parcelable[] parceledRelatedSessions = savedInstanceState.getParcelableArray("related_sessions");
            if (parceledRelatedSessions != null)
            {
                relatedSessions = SyncObject.restoreObjectFromParcelableArray(parceledRelatedSessions, SessionRow.class);
            }
            Parcelable[] parceledTags = savedInstanceState.getParcelableArray("session_tags");
            if (parceledTags != null)
            {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(parceledTags, Tag.class);
            }
            if (savedInstanceState.getString("imagePath") != null) {
                imagePath = Uri.parse(savedInstanceState.getString("imagePath"));
            }
            // Restored with its register flag already turned off by onSaveInstanceState.
            gameState = savedInstanceState.getParcelable("game_state");
        }
        else {
            gameState = new GameState();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout contains the list and a progress bar; the list is shown and the bar hidden
		// only after related data is ready.
		View view = inflater.inflate(R.layout.view_detail_main_list, container, false);
		return view;
	}

    /**
     * Saving the scroll state here keeps listState current for onSaveInstanceState and for the
     * next time the adapter is attached in this instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Runs after related data is ready and uses the adapter that buildOtherObjects stored in the
     * field. Work that needs the view or the session, namely live Q&A and photos, starts only from
     * here.
     */
    @Override
    protected void onFinishFetchingAllRelatedObjects()
	{
        super.onFinishFetchingAllRelatedObjects();
		// A null view means the view was destroyed before loading finished, so there is nothing to
		// populate.
		View view = getView();
		// Sometimes we can quickly go backward when populating occurs here so
		// protect from that
		if (view == null)
		{
			return;
		}
		// Populate recycler view of all the stuff we dynamically found.
       	recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
        // Change animations are turned off so the frequent notifyItemChanged(0) calls for
        // bookmark, reminder and schedule state redraw the main row in place instead of
        // cross-fading.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // A new layout manager is set on every call; the saved scroll state is then applied to
        // this new instance.
        recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        if (listState != null){
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        // The progress bar is hidden only once the populated list is visible.
        view.findViewById(R.id.view_detail_main_progressbar).setVisibility(View.GONE);
        // The Q&A state request is made only under the same feature flag that creates the Q&A
        // binders, so the response always has a binder to update.
        if (ApplicationSettings.isFeatureEnabled("live_qa"))
        {
            loadLiveQaState();
        }
        if (getDataModel() != null) {
            // Not forced, so user photos already loaded in relatedPhotos (for example after
            // recreation) are shown without a network request.
            fetchUserGeneratedPhotos(false);
        }
	}

    /**
     * Assembles the list in display order. The main section is always at index 0, which the
     * notifyItemChanged(0) calls elsewhere rely on, and banners go in at index 1 right after it.
     * Each cached field is built only when it is null, so data restored from the Bundle is reused.
     * The finished adapter replaces the field only at the end.
     */
    @Override
    protected void buildOtherObjects(Bundle result)
    {
        super.buildOtherObjects(result);

        if(getDataModel() == null)
            return; // No point to do something if we don't have the datamodel yet

        List<RecyclerViewDataBinder> binders = new ArrayList<RecyclerViewDataBinder>();
        // A local adapter is filled and published to the field only after every binder has been
        // added.
        final RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        // Session.class.getSimpleName() is "Session", so the helper is keyed by "session"; it is
        // passed only to the tag binder.
        LocalizationResIdHelper resIdHelper = new LocalizationResIdHelper(Session.class.getSimpleName().toLowerCase(Locale.US));
        Event selectedEvent = Event.getSelectedEvent();
        if (relatedMainData == null)
        {
            relatedMainData = buildMainSection();
        }
        // The callback and bookmark flag are set on every build, including on a section restored
        // from the Bundle. The bookmark is re-read by table name and oid, so changes made
        // elsewhere show up.
        relatedMainData.setSessionDetailMainCallback(this);
        relatedMainData.setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));

        // calculate my schedule action
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(getDataModel());

        // With no schedule item the action stays ADD_TO_SCHEDULE. An existing item switches it to
        // REMOVE_FROM_SCHEDULE unless its status is pending_registration, which switches it back
        // to ADD_TO_SCHEDULE.
        AvailableAction availableScheduleAction = AvailableAction.ADD_TO_SCHEDULE;

        if (scheduleItem != null){
            availableScheduleAction = AvailableAction.REMOVE_FROM_SCHEDULE;

            if (ScheduleItem.RegistrationStatus.pending_registration.name().equals(
                    scheduleItem.getRegistrationStatus()))
            {
                availableScheduleAction = AvailableAction.ADD_TO_SCHEDULE;
            }
        }

        // Pending starts from the button's current disabled state. Either pending status on the
        // schedule item forces it to true, so a request still in flight keeps the button disabled.
        boolean isPending = !relatedMainData.isScheduleButtonEnabled();

        if (scheduleItem != null && (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus()) ||
                ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(scheduleItem.getRegistrationStatus()))){
            isPending = true;
        }

        // The first argument tells the model whether the user counts as scheduled: it is true only
        // when the evaluated action is REMOVE_FROM_SCHEDULE.
        int capacityStatus = getDataModel().getCapacityStatus(availableScheduleAction == AvailableAction.REMOVE_FROM_SCHEDULE, isPending,
                selectedEvent.getSessionCapacityIntegrationEnabled(), User.getInstance());


        // If scheduling is not allowed for this event and capacity status, the button offers no
        // action at all.
        AvailableAction evaluatedAction = Session.isSchedulingEnabled(selectedEvent.isSessionSchedulingEnabled(),
                capacityStatus) ? availableScheduleAction : AvailableAction.NO_AVAILABLE_ACTION;
        relatedMainData.setAvailableScheduleAction(evaluatedAction);
        relatedMainData.setIsScheduleButtonEnabled(!isPending);
        relatedMainData.setCapacityStatus(capacityStatus);
        // Always the first binder, and so always adapter row 0.
        binders.add(new SessionMainSectionDataBinder(adapter, this, relatedMainData));
        if (ApplicationSettings.isFeatureEnabled("live_qa"))
        {
            // The header starts with empty text; updateLiveQAState sets the title only after the
            // server reports Q&A as enabled.
            liveQASectionHeaderBinder = new SectionHeaderDataBinder(adapter, "", R.id.sessionDetail_liveQA_title);
            binders.add(liveQASectionHeaderBinder);
            liveQaDataBinder = new LiveQADataBinder(adapter, getOid(), null);
            binders.add(liveQaDataBinder);
        }

        // Kept in a field and in the Bundle, so the same ExpandableText object is reused on
        // rebuilds instead of being recreated from the session description.
        if (descriptionData == null) {
            descriptionData = new ExpandableText(getDataModel().getSessionDescription());
        }

        // Header and text are added together, and only when there is description text.
        if (!TextUtils.isEmpty(descriptionData.getText()))
        {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_description_title), R.id.sessionDetail_description_title));
            binders.add(new DescriptiveTextDataBinder(adapter, descriptionData));
        }

        if (relatedPresenters == null)
        {
            relatedPresenters = buildPresenters();
        }

        // Each later section follows the same pattern: a header binder followed by its content
        // binder, both left out when the list is empty.
        if (!relatedPresenters.isEmpty())
        {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_presenters_title), R.id.sessionDetail_presenters_title));
            binders.add(new PresenterDataBinder(adapter, relatedPresenters));
        }

        if (relatedTags == null)
        {
        	relatedTags = buildTags();
        }

        // Convert to a string set for easier set operations
        Set<String> tagNames = new HashSet<String>(relatedTags.size());
        for (Tag tag : relatedTags)
        {
        	tagNames.add(tag.getName());
        }

        if (relatedPolls == null)
        {
            relatedPolls = buildPolls(tagNames, selectedEvent);
        }

        if (!relatedPolls.isEmpty())
        {
            // Kept final so the banner callback can look up this header's adapter position when it
            // is tapped.
            final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter,
                    getString(R.string.session_detail_live_polls_title), R.id.sessionDetail_livePolls_title);
            binders.add(headerDataBinder);
            binders.add(new SurveyPollDataBinder(adapter, relatedPolls, getDataModel()));

            // An empty event oid is used when no event is selected.
            final String eventOid = selectedEvent == null ? "" : selectedEvent.getOid();
            // The poll banner is given both start and end times; the survey banner below gets only
            // the end time.
            final AlertBannerActions pollsBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .startDateTime(getDataModel().getStartDatetime())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(0).build(); // 0: poll banner

            if (pollsBanner.shouldDisplay()) {
                //Add non-sticky alert banner right below the main section
                binders.add(1, new AlertBannerDataBinder(adapter,
                        getString(R.string.session_detail_live_polls_call_to_action),
                        new AlertBannerCallback() {
                    @Override public void onBannerClick() {
                        // The position is looked up at tap time from the published adapter field,
                        // so it accounts for every row placed above the header, banners included.
                        int pos = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                        recyclerView.smoothScrollToPosition(pos);
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL,
                                TrackedParameterValue.ALERT_TAPPED_ACTION, getOid(), getTableName());
                    }

                    @Override public void onDismiss(){
                        // Dismissal is delegated to the banner object, then logged as a dismissed
                        // alert action.
                        pollsBanner.dismiss();
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL,
                                TrackedParameterValue.ALERT_DISMISSED_ACTION, getOid(), getTableName());
                    }

                }));
            }
        }

        // Same flow as polls, but with the SURVEY feature and survey-type lookup, and banner type
        // 1.
        if (relatedSurveys == null)
        {
            relatedSurveys = buildSurveys(tagNames, selectedEvent);
        }

        if (!relatedSurveys.isEmpty())
        {
            final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter,
                    getString(R.string.session_detail_surveys_title), R.id.sessionDetail_surveys_title);
            binders.add(headerDataBinder);
            binders.add(new SurveyPollDataBinder(adapter, relatedSurveys, getDataModel()));

            final String eventOid = selectedEvent == null ? "" : selectedEvent.getOid();
            final AlertBannerActions surveysBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(1).build(); // 1: survey banner

            if (surveysBanner.shouldDisplay()) {
                //Add non-sticky alert banner right below the main section
                binders.add(1,new AlertBannerDataBinder(adapter,
                        getString(R.string.session_detail_surveys_call_to_action),
                        new AlertBannerCallback(){
                    @Override public void onBannerClick() {
                        // Scrolls to the surveys header's position in the published adapter.
                        int pos = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                        recyclerView.smoothScrollToPosition(pos);
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY,
                                TrackedParameterValue.ALERT_TAPPED_ACTION, getOid(), getTableName());
                    }

                    @Override public void onDismiss(){
                        surveysBanner.dismiss();
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY,
                                TrackedParameterValue.ALERT_DISMISSED_ACTION, getOid(), getTableName());
                    }
                }));
            }
        }

        // Subsessions are rows for sessions whose parent is this one, fetched by this session's
        // oid.
        if (relatedSubsessions == null)
        {
            relatedSubsessions = buildSubsessions();
        }

        if (!relatedSubsessions.isEmpty())
        {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_subsessions_title), R.id.sessionDetail_subsessions_title));
            binders.add(new SessionRowDataBinder(adapter, relatedSubsessions));
        }

        // Planner photos are rebuilt when the model is new or does not report them as loaded; a
        // restored model that has them keeps its copy.
        if(relatedPhotos == null || !relatedPhotos.isPlannerPhotosLoaded()) {
            if (relatedPhotos == null) {
                relatedPhotos = new DetailPhotosModel();
            }
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        // The callback is attached on every build, since the model may be newly created or
        // restored from the Bundle.
        relatedPhotos.setSessionDetailMainCallback(this);

        // The photos section appears when planner photos exist, or when social sharing and My
        // Stuff are both enabled, even with no photos yet.
        if (relatedPhotos.plannerPhotosCount() > 0 || (isSocialSharingEnabledForEvent() && new OpenedEvent().isMyStuffEnabled())){
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_photos_title), R.id.sessionDetail_photos_title));
            // User photos arrive later through populatePhotos, which updates this binder in place.
            photoDataBinder = new SessionPhotoDataBinder(adapter, relatedPhotos, "activities", getOid(), getActivity());
            binders.add(photoDataBinder);
        }

        if (relatedSessions == null)
        {
            relatedSessions = buildRelatedActivities();
        }

        if (!relatedSessions.isEmpty())
        {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_related_sessions_title), R.id.sessionDetail_relatedSessions_title));
            binders.add(new SessionRowDataBinder(adapter, relatedSessions));
        }

        // Documents are neither cached nor saved; they are read from the session on every build.
        List<Asset> assets = buildDocuments();
        if (!assets.isEmpty()) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_documents_title), R.id.sessionDetail_documents_title));
            binders.add(new DocsDataBinder(adapter, assets));
        }

        // Tags get no header and are always the last section. The base URL has a %s slot for a tag
        // oid.
        if (relatedTags != null && !relatedTags.isEmpty())
        {
            String tagBaseUrl = getSessionTagBaseUrl();
            binders.add(new TagDataBinder(adapter, relatedTags, tagBaseUrl, getTableName(), resIdHelper));
        }

        // Publishing the adapter last means the banner callbacks and receivers see a fully built
        // list.
        adapter.addAllBinder(binders);
        this.adapter = adapter;
    }

    /**
     * Applies a live Q&A state JSON string received by broadcast. The section header gets its
     * title and the list refreshes only when a Q&A binder exists and the state reports Q&A as
     * enabled. Otherwise the section keeps its empty header.
     */
    private void updateLiveQAState(String data)
    {
        try
        {
            // The broadcast can arrive while the fragment is not attached, and getString needs an
            // attached fragment.
            if (!isAdded())
            {
                return;
            }
            JSONObject jsonObject = new JSONObject(data);
            SessionLiveQAState state = new SessionLiveQAState(jsonObject);
            if (liveQaDataBinder != null && state.isEnabled())
            {
                liveQaDataBinder.updateLiveQaState(state);
                liveQASectionHeaderBinder.setText(getString(R.string.session_detail_live_q_a_title));
                // A full refresh is used because both the header row and the Q&A rows change.
                adapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "loadLiveQaState", "Unable to get json", e);
        }
        catch (IllegalStateException e)
        {
            // A resource lookup on a detached fragment throws this exception; it is logged as a
            // warning instead of crashing.
            CCLogger.warn(TAG, "loadLiveQaState", "Activity might be destroyed - " + e.getMessage());
        }
    }

    /**
     * The response goes to the static LiveQAStateCallback class, which sends it on as a local
     * broadcast. It therefore reaches this fragment only while the receiver is registered, between
     * onStart and onStop.
     */
    private void loadLiveQaState()
    {
        CompassHttpClient.getInstance()
                .get(getLiveQaStateUrl(), null, null)
                .dispatch(LiveQAStateCallback.class);
    }

    private String getLiveQaStateUrl()
    {
        // The session oid is added as a path segment to the live Q&A state endpoint.
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE)
                .appendPath(getOid())
                .toString();
    }

    /**
     * The legacy list URL is used when the app-level flag is off, when no event is selected, or
     * when the event lacks the feature. For example, with the flag on and the event supporting
     * UPDATED_SCHEDULE_FORMAT, the activities URL is returned.
     */
    private String getSessionTagBaseUrl()
    {
        Event event = Event.getSelectedEvent();
        boolean useLegacyURLFormat = !ApplicationSettings.isFeatureEnabled("updated_schedule_format") ||
                (event == null || !event.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT));

        return useLegacyURLFormat ?
                "nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=%s&queryPageSize=20" :
                "nx://activities/?tag_oid=%s&queryPageSize=20";

    }

    @Override
    protected String getDetailContentTitle()
    {
        // Null until the session model is loaded.
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    /**
     * Only RESULT_OK results are handled. The three request codes match those used by the camera
     * intent, the Q&A question screen and the reminder dialog's target fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == FragmentActivity.RESULT_OK) {
            switch(requestCode) {
                case 100: // camera capture
                    if (getActivity() != null) {
                        // The share dialog is opened from onResume, after this callback returns
                        // and the fragment is resumed, not here.
                        launchPhotoSharingDialog = true;
                        imagePath = CameraHandler.getImage(getActivity(), resultCode, data);
                    }
                    break;
                case 555: // live Q&A question
                    if (getView() != null) {
                        Snackbar.make(getView(), R.string.live_q_a_question_submitted, Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case 9001: // session reminder dialog
                    if (getView() != null) {
                        // A missing extra counts as no reminder.
                        boolean isReminderCreatedOrUpdatedSuccessfully = data.getBooleanExtra("CREATED_OR_UPDATED", false);
                        if (relatedMainData != null) {
                            relatedMainData.setHasReminder(isReminderCreatedOrUpdatedSuccessfully);
                            if(adapter != null) {
                                // Row 0 is always the main section that shows the reminder badge.
                                adapter.notifyItemChanged(0); //update itemRow that show reminder badge
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Registration here is paired with unregistration in onStop. The player action is registered
     * only while the game-state flag allows it and the host is a GuideActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiverAndContentObserver();
        if (gameState.shouldRegisterPlayerAction() && getActivity() instanceof  GuideActivity) {
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (launchPhotoSharingDialog){
            // The flag is cleared before the dialog opens, so a later resume does not show it
            // again.
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath);
        }
    }

    /**
     * Builds a PHOTO share item tied to this session's table and oid, using the captured image.
     */
    private void showPhotoShareDialog(Uri uri) {
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(getTableName());
        sharedItem.setEntityOid(getOid());
        sharedItem.setShareType(CompassItem.ShareType.PHOTO);
        sharedItem.setImagePath(uri);
        showShareDialog(sharedItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiverAndContentObserver();
    }

    /**
     * Looks up the track and parent session by oid. Their name and colour fall back to null when
     * either record is missing. Times are formatted in the selected event's time zone. The
     * reminder and bookmark flags come from current database state.
     */
    private SessionDetailMainSection buildMainSection()
	{

		// Adapt getter from activity to something that helps to bind the data to
		// the view.
		Asset asset = getDataModel().imageMainAsset();
		Track track = Track.findFirstByOid(Track.class, getDataModel().getTrackOid());
        Session parent = SyncObject.findFirstByOid(Session.class, getDataModel().getParentSessionOid());

        return new SessionDetailMainSection.Builder()
                .oid(getDataModel().getOid())
                .tableName("activities")
                .sessionName(getDataModel().getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(getDataModel().getStartDatetime(),
                        getDataModel().getEndDatetime(), Event.getSelectedEventTimeZone(), true))
                .imageUrl(asset != null ? asset.getAssetUrl() : null)
                .locationName(getDataModel().getLocationName())
                .locationOid(getDataModel().getLocationOid())
                .parentName(parent != null ? parent.getName() : null)
                .parentOid(getDataModel().getParentSessionOid())
                .trackName(track != null ? track.getName() : null)
                .trackColor(track != null ? track.getColor() : null)
                .codeName(getDataModel().getSessionCode())
                .iconName(getDataModel().getIconName())
                .isSubsession(Session.isSubsession(getDataModel()))
                .hasSubsessions(Session.hasSubsessions(getDataModel()))
                .hasReminder(Reminder.reminderExistsFor(getDataModel()))
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                .build();
	}

    private List<Presenter> buildPresenters()
    {
        // Presenters are looked up by the session oid.
        return Presenter.getPresentersForActivityWithRelatedItems(getDataModel().getOid());
    }

    /**
     * Returns the shared immutable empty list when polls are off for the event; callers only read
     * the result.
     */
    private List<Survey> buildPolls(Set<String> tags, Event event)
    {
        //No need to search for polls if they are not enabled
        if (!event.featureEnabled(Event.Feature.POLL)) {
            return Collections.emptyList();
        }
        // Polls are surveys of POLLING type, matched to this session and its tag names.
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.POLLING);
    }

    private List<Survey> buildSurveys(Set<String> tags, Event event)
    {
        //No need to search for surveys if they are not enabled
        if (!event.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.emptyList();
        }
        // Standard surveys are matched to this session and its tag names in the same way as polls.
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
    }

    private List<SessionRow> buildSubsessions()
    {
    	return SessionRow.getSessions(SessionRow.SessionType.SUBSESSION, getDataModel().getOid());
    }

    private List<SessionRow> buildRelatedActivities()
    {
        // Uses the same SessionRow query as subsessions, but with the RELATED type.
        return SessionRow.getSessions(SessionRow.SessionType.RELATED, getDataModel().getOid());
    }

    private List<Asset> buildPlannerCreatedPhotos()
    {
        // These become the planner-created photos in the photo model.
        return getDataModel().imageDetailAssets();
    }

    /**
     * Keeps only assets whose type string is exactly "DOCUMENT" (the comparison is
     * case-sensitive), preserving their original order.
     */
    private List<Asset> buildDocuments()
    {
        List<Asset> documentAssets = new ArrayList<Asset>();
        List<Asset> allAssets = getDataModel().documentAssets();
        for (Asset asset : allAssets)
        {
            if ("DOCUMENT".equals(asset.getAssetType()))
            {
                documentAssets.add(asset);
            }
        }
        return documentAssets;
    }

    private List<Tag> buildTags()
    {
        // Related tags are sorted by name, ignoring case, through the SQL ordering clause.
        return Tag.getRelatedTagsForEntity("activities", getDataModel().getOid(), "name COLLATE NOCASE ASC");
    }

    /**
     * The receiver is registered with LocalBroadcastManager, so it gets only in-process
     * broadcasts. The content observer watches the selected event's content URI. Both are undone
     * in unregisterBroadcastReceiverAndContentObserver.
     */
    private void registerBroadcastReceiverAndContentObserver() {
        // Receive a broadcast when we get relevant data changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        intentFilter.addAction("com.pelnenix.messagingChange");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userChanged");
        intentFilter.addAction("com.pelnenix.photo.shareFinished");
        intentFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        intentFilter.addAction("com.pelnenix.session.detail.liveQAStateChanged");
        intentFilter.addAction("com.pelnenix.fetchPhotosFailed");
        intentFilter.addAction("com.pelnenix.fetchPhotosFinished");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read once per broadcast; only the schedule-change case uses it.
                Event event = Event.getSelectedEvent();
                switch (intent.getAction()) {
                    // These three actions fall through to a plain full refresh of the list.
                    case "com.pelnenix.userUpdated":
                    case "com.pelnenix.userAddedToAttendeeList":
                    case "com.pelnenix.messagingChange":
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.pelnenix.userChanged":
                        Event selectedEvent = Event.getSelectedEvent();
                        if (selectedEvent != null){
                            //user changed, so the photo error dialog may show again
                            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(selectedEvent.getOid(), "photosDialog", false);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.pelnenix.photo.shareFinished":
                        // Forced, so the photo just shared is fetched even if user photos were
                        // already loaded.
                        fetchUserGeneratedPhotos(true);
                        break;
                    case "com.pelnenix.fetchPhotosFinished":
                        ArrayList<Asset> updatedAssets = intent.getParcelableArrayListExtra("com.pelnenix.fetchPhotosAssets");
                        // A finished fetch replaces the user photos and updates the photo section.
                        photosFinishedDownloading(updatedAssets);
                        break;
                    case "com.pelnenix.fetchPhotosFailed":
                        String error = intent.getStringExtra("com.pelnenix.fetchPhotosError");
                        photosFinishedDownloadingWithError(error);
                        break;
                    case "com.pelnenix.session.detail.liveQAStateChanged":
                        updateLiveQAState(intent.getStringExtra("liveQAStateData"));
                        break;
                    // Reacts only when the changed oid is this session. The change type is mapped
                    // to a code: added 0, removed 1, pending 2, full 3. An unknown type gives -1,
                    // which changes no action and leaves pending false.
                    case "com.pelnenix.schedule.scheduleItemsChanged":
                        String changeType = intent.getStringExtra("changeType");
                        String changedOid = intent.getStringExtra("changedOid");

                        String currentDataModelOid = (getDataModel() != null ? getDataModel().getOid() : null);
                        if (changedOid.equals(currentDataModelOid)) {

                            int changeTypeCode = -1;
                            switch (changeType) {
                                case "sessionsAdded":
                                    changeTypeCode = 0;
                                    break;
                                case "sessionsRemoved":
                                    changeTypeCode = 1;
                                    break;
                                case "sessionsPending":
                                    changeTypeCode = 2;
                                    break;
                                case "sessionsFull":
                                    changeTypeCode = 3;
                                    break;
                            }

                            // Any type other than pending re-enables the schedule button below.
                            boolean isPending = false;
                            switch (changeTypeCode) {
                                case 2:
                                    //item is pending so the button gets disabled
                                    isPending = true;
                                    break;
                                case 0:
                                    //item pending has been added successfully
                                    if(!"full".equals(getDataModel().getSessionState()))
                                    {
                                        relatedMainData.setAvailableScheduleAction(AvailableAction.REMOVE_FROM_SCHEDULE);
                                    }
                                    break;
                                case 1:
                                    //item pending has been removed successfully
                                    if(!"full".equals(getDataModel().getSessionState()))
                                    {
                                        relatedMainData.setAvailableScheduleAction(AvailableAction.ADD_TO_SCHEDULE);
                                    }
                                    break;
                                case 3:
                                    relatedMainData.setAvailableScheduleAction(AvailableAction.NO_AVAILABLE_ACTION);
                                    // Marking the model full stops later added or removed messages
                                    // from changing the action.
                                    getDataModel().setSessionState("full");
                                    break;

                            }

                            // capacity states 4 and 7 are the waitlisted ones
                            boolean isWaitListed = (relatedMainData.getCapacityStatus() == 4 || relatedMainData.getCapacityStatus() == 7);
                            // The waitlist check uses the capacity status from before it is
                            // recomputed below. Example: status 4 with type sessionsAdded gives a
                            // delayed refresh, while sessionsPending refreshes row 0 at once.
                            boolean useDelayedRefresh = isWaitListed && !isPending;
                            relatedMainData.setIsScheduleButtonEnabled(!isPending);

                            boolean capacityIntegrated = event != null && event.getSessionCapacityIntegrationEnabled();

                            // The user counts as scheduled exactly when the button now offers
                            // removal.
                            boolean currentUserScheduledOrScheduledAction = relatedMainData.getAvailableScheduleAction() == AvailableAction.REMOVE_FROM_SCHEDULE;

                            relatedMainData.setCapacityStatus(getDataModel().getCapacityStatus( currentUserScheduledOrScheduledAction,
                                    isPending, capacityIntegrated, User.getInstance()));

                            if (useDelayedRefresh) {
                                // The row-0 refresh is posted to the main thread after a delay
                                // instead of running right away.
                                ThreadUtil.runOnMainThreadDelayed(()-> {
                                    adapter.notifyItemChanged(0);
                                }, 700);
                            } else {
                                adapter.notifyItemChanged(0);
                            }
                        }
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(broadcastReceiver, intentFilter);

        // Observe changes in the event content.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form forwards to the two-argument form, so both paths do the
                // same refresh.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // With no selected event, or no usable URI, only the broadcast receiver is active.
        Event event = Event.getSelectedEvent();
        if (event == null){
            return;
        }

        Uri eventUri = AppContentProvider.getEventUri(event);
        if (eventUri == null || contentObserver == null) {
            return;
        }

        if (!TextUtils.isEmpty(eventUri.toString())) {
            // With notifyForDescendants set to false, only changes to this exact URI trigger a
            // refresh.
            getActivity().getContentResolver().registerContentObserver(eventUri, false, contentObserver);
        }
    }

    /**
     * Clearing the receiver field makes repeated calls skip the broadcast unregister.
     */
    private void unregisterBroadcastReceiverAndContentObserver(){
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * When not forced and user photos are already loaded, only the stored photos are shown. Online
     * with sign-in and sharing enabled, user photos are cleared and a fetch is started, and its
     * result comes back by broadcast. Online without those, only planner photos are shown.
     * Offline, an error dialog appears at most once per event until the flag is cleared, and only
     * when planner photos exist.
     */
    private void fetchUserGeneratedPhotos(boolean forceFetch) {
        // we can skip refetching photos if we have them in memory unless we want to force fetch them
        if (forceFetch || !relatedPhotos.isUserPhotosLoaded()) {
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                if (photoDataBinder != null) {
                    photoDataBinder.setLoading(true);
                }
                if (!AuthenticationHelper.isAuthenticated() || !isSocialSharingEnabledForEvent()) {
                    populatePhotos();
                } else {
                    // Old user photos are cleared before the new fetch starts.
                    relatedPhotos.clearUserCreatedPhotos();
                    photosFetcher = new SessionUserPhotosFetcher();
                    photosFetcher.fetchPhotosFor(getOid());
                }
            } else {
                Event event = Event.getSelectedEvent();
                if (relatedPhotos.plannerPhotosCount() > 0 && getActivity() != null && event != null &&
                        !PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(event.getOid(), "photosDialog")) {
                    SimpleAlertDialogBuilder.showSingleButtonDialog(getActivity(),
                            R.string.universal_connection_failure, R.string.detail_user_photo_fetching_error_message, R.string.universal_ok);
                    // Setting the flag blocks the dialog until a successful fetch or a user change
                    // clears it.
                    PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(event.getOid(), "photosDialog", true);
                }
            }
        } else {
            populatePhotos();
        }
    }

	/**
	 * This table name is also hard-coded as "activities" in the main section, the photo binder and
	 * the tag lookup.
	 */
	@Override
	protected String getTableName() 
	{
		return "activities";
	}

	@Override
	Class getDataModelClass()
	{
		return Session.class;
	}

	/**
	 * Returns null when there is no activity, and an empty title when the model is not loaded.
	 */
	@Override
	protected String setupTitleBarText()
	{
        String title = null;
		if (getActivity() != null) {
            title = (getDataModel() != null ? getDataModel().getName() : "");
            getActivity().setTitle(title);
		}
		return title;
	}

	/**
	 * Row indices map to actions: 0 notes, 1 reminder, 2 schedule, 3 bookmark, 4 photo. Notes and
	 * photo first give actionRedirected a chance to take over the action.
	 */
	@Override
	public void bottomButtonClicked(int row)
	{
		switch (row)
		{
		case 0:
			if(!actionRedirected(SyncableAction.NOTE)){
				showDetailEditNotesFragment();
			}
			break;
        case 1:

            // Show a dialog with an option to add a reminder for the session.
            SessionDetailReminderDialogFrag dialog = new SessionDetailReminderDialogFrag();
            // The target fragment and request code send the dialog's result to the 9001 case in
            // onActivityResult.
            dialog.setTargetFragment(this, 9001);
            dialog.setRemindable(getDataModel());
            dialog.show(getFragmentManager(), "SESSION_DETAIL_REMINDER_DIALOG_TAG");
            break;
        case 2:
			if (getDataModel() == null)
	        	return;
            // The button is disabled right away. The scheduleItemsChanged broadcast handler
            // enables it again once the change type is something other than pending.
            relatedMainData.setIsScheduleButtonEnabled(false);
            if (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE && getActivity() instanceof GuideActivity){
                ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
            }
			// Adding is true only when the button offers ADD_TO_SCHEDULE; without a selected event
			// no request is sent.
			boolean isAdd = (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE);
        	Event event = Event.getSelectedEvent();
        	if (event != null)
        	{
                // The session_capacity feature flag selects which request handler is used.
                if(ApplicationSettings.isFeatureEnabled("session_capacity")) {
                    SessionRequirements.handleSessionSchedulingRequest(event.getOid(),
                            getDataModel(), isAdd, TrackedParameterContext.ACTION_CONTEXT_DETAIL);

                }else{
                    SessionRequirements.handleSessionSchedulingRequestLegacy(event.getOid(),
                            getDataModel(), isAdd, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                }
        	}
			break;
		case 3:
            // When not signed in and the setting is off, a login option dialog of type 0 is shown.
            // If the user skips the login, onOptionalLoginIgnored still toggles the bookmark.
            if(AuthenticationHelper.isAuthenticated() || AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                handleToggleBookmark();
            } else {
                // 0: bookmark login dialog
                showLoginOptionDialog("loginToSyncBookmarks", 0);
            }
			break;
        case 4:
            // The metric is logged before the redirect check, so it is recorded even when the
            // action is redirected.
            AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN, getTableName(), getOid());
            if(!actionRedirected(SyncableAction.PHOTO)){
                CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                    @Override
                    public void onIntentResolved(Intent intent) {
                        if (intent != null) {
                            // Request code 100 matches the camera case in onActivityResult.
                            startActivityForResult(intent, 100);
                        }
                    }
                });
            }
            break;
		default:
			break;
		}

	}

	/**
	 * The dialog type is read from the dialog's arguments. Type 0, the bookmark prompt, performs
	 * the toggle; other types and missing arguments do nothing.
	 */
	@Override
	public void onOptionalLoginIgnored(AlertDialogFragment dialogFragment)
	{
		// Check which operation was selected and handle it
		Bundle args = dialogFragment.getArguments();
		if (args == null)
		{
			return;
		}
		int typeUsed = args.getInt("optionalLoginDialogType");
		switch (typeUsed)
		{
		case 0: // bookmark login dialog
			handleToggleBookmark();
			break;
		default:
			break;
		}
	}

	/**
	 * Flips the bookmark state and starts the async write. The main row is updated right away
	 * without waiting for the write to finish.
	 */
	private void handleToggleBookmark()
	{
		if (relatedMainData == null)
		{
			return;
		}
		boolean bookmarkValue = relatedMainData.isBookmarked() ? false : true;
		bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), bookmarkValue);
		relatedMainData.setIsBookmarked(bookmarkValue);
		adapter.notifyItemChanged(0);
	}

    /**
     * A successful fetch clears the offline-dialog flag. The photo model is created if it does not
     * exist yet, and the new user photos are stored and shown.
     */
    public void photosFinishedDownloading(List<Asset> photos) {

        Event event = Event.getSelectedEvent();
        if (event != null) {
            //clear flag on a successful fetch since we know
            // they have working connectivity and can show error dialog again
            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(event.getOid(), "photosDialog", false);
        }
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        }
        relatedPhotos.setUserCreatedPhotos(photos);
        populatePhotos();
    }

    /**
     * On error the user photos are replaced with an empty list and the planner photos are kept;
     * the loading state then ends through populatePhotos.
     */
    public void photosFinishedDownloadingWithError(String error) {
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", error);
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        }
        else {
            relatedPhotos.setUserCreatedPhotos(Collections.<Asset> emptyList());
        }
        populatePhotos();
    }

    /**
     * Ends the loading state and pushes the model to the binder. With no binder, the data stays in
     * relatedPhotos only.
     */
    private void populatePhotos() {
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(false);
            photoDataBinder.setPhotos(relatedPhotos);
        }
    }

    /**
     * The session's external reference and source are sent with the page-view fact, or null when
     * the model is not loaded.
     */
    @Override
    protected void logPageViewedMetric() {
        super.logPageViewedMetric();
        String activityCode = null;
        String activityExternalSource = null;
        SyncObject dataModel = getDataModel();
        if (dataModel != null) {
            activityCode = getDataModel().getExternalRef();
            activityExternalSource = getDataModel().getExternalSource();
        }
        CCPageViewFact.track("activity", getOid(), activityCode, activityExternalSource);
    }

    /**
     * Being static, it holds no reference to a fragment. A response with JSON is sent on as a
     * local broadcast. A response without JSON sends nothing, so the Q&A section keeps its empty
     * header. The fromCache flag is ignored.
     */
    public static class LiveQAStateCallback extends HttpDispatch.Callback
    {
        @Override
        public void onComplete(HttpRequestDetails requestDetails, JsonHttpResult result, boolean fromCache)
        {
            if (result.json != null)
            {
                Intent intent = new Intent();
                intent.setAction("com.pelnenix.session.detail.liveQAStateChanged");
                intent.putExtra("liveQAStateData", result.json.toString());
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        }
    }
}
