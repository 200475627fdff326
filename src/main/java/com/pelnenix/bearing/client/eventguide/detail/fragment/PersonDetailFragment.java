/*
 * Builds a scrollable detail screen for one person record, made of a header, optional social
 * links, bio, polls, surveys, presenting-at sessions, contact info, photos, documents and tags.
 * onCreate restores the cached section data from the saved Bundle, and buildOtherObjects computes
 * only the sections that are still null. buildOtherObjects then adds a binder for each non-empty
 * section, in display order, to a new adapter. onFinishFetchingAllRelatedObjects attaches that
 * adapter to the RecyclerView and reapplies the saved scroll position, so it depends on
 * buildOtherObjects having assigned the adapter first. onPause and onSaveInstanceState write the
 * scroll state and section data back under the same keys onCreate reads.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The person detail that shows the person's biography information,
 * photos, contact information, tags, presenting-at sessions, etc.
 *
 */
public class PersonDetailFragment extends ShareableDetailFragment<Person> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    /**
     * Header section model, mutated in place by toggleBookmark; the adapter shows it at position 0
     * because its binder is always added first.
     */
    private PersonDetailMainSection relatedMainData;
    /**
     * Bio text wrapper, kept across recreation so buildOtherObjects does not rebuild it from the
     * person's bio.
     */
    private ExpandableText bioData;
    private DetailPhotosModel relatedPhotos;
    /**
     * Each list below is null until it is built or restored; buildOtherObjects treats null as not
     * computed yet, and an empty list as computed with nothing to show, in which case it skips
     * that section.
     */
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<SessionRow> presentingAtSessions;
    private List<ContactInfoRow> contactInfo;
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;
    /**
     * Assigned only at the end of buildOtherObjects, and only when a data model exists; null
     * before that.
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * Layout manager state captured in onPause and bundled in onSaveInstanceState; applied only
     * after the adapter has been attached.
     */
    private Parcelable listState;
    /**
     * Set only in onFinishFetchingAllRelatedObjects, which is why onPause checks it for null.
     */
    private RecyclerView recyclerView;

    private BookmarkHelper bookmarkHelper;

    /**
     * Every key read here must match the key written in onSaveInstanceState; any array missing
     * from the bundle leaves its field null, so buildOtherObjects queries it again.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("person_main_data");
            bioData = savedInstanceState.getParcelable("person_bio_data");
            relatedPhotos = savedInstanceState.getParcelable("related_photos");

            // Lists are stored as Parcelable arrays, so each one is converted back into a typed
            // list through SyncObject.restoreObjectFromParcelableArray.
            Parcelable[] presentingAtSessionsArray = savedInstanceState.getParcelableArray("presenting_at");
            if (presentingAtSessionsArray != null) {
                presentingAtSessions = SyncObject.restoreObjectFromParcelableArray(presentingAtSessionsArray, SessionRow.class);
            }
            Parcelable[] pollsArray = savedInstanceState.getParcelableArray("polls");
            if (pollsArray != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(pollsArray, Survey.class);
            }

            Parcelable[] surveysArray = savedInstanceState.getParcelableArray("surveys");
            if (surveysArray != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(surveysArray, Survey.class);
            }

            Parcelable[] contactInfoArray = savedInstanceState.getParcelableArray("contact_info");
            if (contactInfoArray != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(contactInfoArray, ContactInfoRow.class);
            }

            Parcelable[] docsArray = savedInstanceState.getParcelableArray("person_docs");
            if (docsArray != null) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(docsArray, Asset.class);
            }

            Parcelable[] tagsArray = savedInstanceState.getParcelableArray("person_tags");
            if (tagsArray != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagsArray, Tag.class);
            }
        }

        bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain view_detail_main_recyclerview and
        // view_detail_main_progressbar, which onFinishFetchingAllRelatedObjects looks up by id.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("person_main_data", relatedMainData);
        outState.putParcelable("person_bio_data", bioData);
        outState.putParcelable("related_photos", relatedPhotos);

        // Each list is written as a typed array of its own size, for example three sessions become
        // a SessionRow[3]; a null list is written as null, so onCreate leaves that field null.
        outState.putParcelableArray("presenting_at", presentingAtSessions != null ?
                presentingAtSessions.toArray(new SessionRow[presentingAtSessions.size()]) : null);
        outState.putParcelableArray("polls", relatedPolls != null ?
                relatedPolls.toArray(new Survey[relatedPolls.size()]) : null);
        outState.putParcelableArray("surveys", relatedSurveys != null ?
                relatedSurveys.toArray(new Survey[relatedSurveys.size()]) : null);
        outState.putParcelableArray("contact_info", contactInfo != null ?
                contactInfo.toArray(new ContactInfoRow[contactInfo.size()]) : null);
        outState.putParcelableArray("person_docs", relatedDocs != null ?
                relatedDocs.toArray(new Asset[relatedDocs.size()]) : null);
        outState.putParcelableArray("person_tags", relatedTags != null ?
                relatedTags.toArray(new Tag[relatedTags.size()]) : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captures the scroll position while the view still exists, so a later onSaveInstanceState
        // or a rebuilt view can restore it.
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records the player action only when the host is a GuideActivity; other hosts skip it.
        if (getActivity() instanceof GuideActivity) ((GuideActivity) getActivity()).
                registerPlayerAction(PlayerAction.TriggerName.VIEW_SPEAKER_DETAIL);
    }

    @Override
    public void bottomButtonClicked(int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                // When actionRedirected reports true for the note action, the editor is not
                // opened.
                if(actionRedirected(SyncableAction.NOTE)) return;
                showDetailEditNotesFragment();
                break;
            case 1:
                // The login dialog appears only when the user is not authenticated and the
                // loginToSyncBookmarks setting is off. For example, a signed-out user with the
                // setting disabled sees the dialog, and if they skip logging in,
                // onOptionalLoginIgnored performs the toggle.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks") ) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                    break;
                }
                toggleBookmark();
        }
    }

    /**
     * Updates optimistically: it starts the asynchronous save with the flipped value, flips the
     * local header model, and redraws row 0 without waiting for the save. For example, a
     * bookmarked person sends false, the model is set to false, and the header is redrawn. Without
     * header data it does nothing.
     */
    private void toggleBookmark() {
        if (relatedMainData == null) return;
        boolean oldValue = relatedMainData.isBookmarked();
        boolean newValue = !oldValue;
        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), newValue);
        relatedMainData.setIsBookmarked(newValue);
        adapter.notifyItemChanged(0);
    }


    @Override
    protected String getTableName() {
        // Table name used for bookmark lookups, note lookups, tag queries and the tag binder.
        return "people";
    }

    @Override
    Class getDataModelClass() {
        return Person.class;
    }

    @Override
    protected String setupTitleBarText() {
        String titleText = null;
        FragmentActivity anchor = getActivity();
        if (anchor != null) {
            Person person = getDataModel();
            titleText = person != null ? person.displayName() : "";
            getActivity().setTitle(titleText);
        }
        return titleText;
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        // A dialog without arguments is ignored. Bundle.getInt returns 0 when the key is absent,
        // so an argument bundle missing optionalLoginDialogType also triggers the toggle.
        Bundle args = dialog.getArguments();
        if (args == null){
            return;
        }
        int index = args.getInt("optionalLoginDialogType");
        if (index == 0) {
            toggleBookmark();
        }
    }

    /**
     * Each section is added only when it has content, and cached or restored fields take
     * precedence over fresh queries, so a recreated screen shows the same data it had before.
     */
    protected void buildOtherObjects(Bundle appSchemeParams) {
        super.buildOtherObjects(appSchemeParams);

        if (getDataModel() != null) {
            List<RecyclerViewDataBinder> viewBinders = new ArrayList<>();
            // This local adapter shadows the field; the field is assigned only after every binder
            // has been added.
            RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
            LocalizationResIdHelper resIdHelper = new LocalizationResIdHelper(Person.class.getSimpleName().toLowerCase(Locale.US));

            if (relatedMainData == null) {
                relatedMainData = buildMainSection();
            }
            // The callback and the note flag are applied on every build, including to a restored
            // header, so the note flag always reflects the current note store.
            relatedMainData.setDetailMainCallback(this);
            relatedMainData.setHasNote(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid())!= null);
            viewBinders.add(new PersonMainSectionDataBinder(adapter, relatedMainData));


            // The social row is added when at least one of the LinkedIn, Facebook or Twitter URLs
            // is non-empty.
            if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl()) ||
                    !TextUtils.isEmpty(getDataModel().getFacebookUrl()) ||
                    !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
                viewBinders.add(new SocialNetworkDataBinder(adapter, getDataModel()));
            }

            if (bioData == null) {
                bioData = new ExpandableText(getDataModel().getBio());
            }

            // TextUtils.isEmpty also treats a null bio as empty, so the bio header and text are
            // shown only when there is actual text.
            if (!TextUtils.isEmpty(bioData.getText())) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_bio_title)));
                viewBinders.add(new DescriptiveTextDataBinder(adapter, bioData));
            }

            if (relatedTags == null) {
                relatedTags = buildTags();
            }

            // Tag names are gathered into a set, which drops duplicates, and used to match related
            // polls and surveys.
            Set<String> tagsSet = new HashSet<>(relatedTags.size());
            for(Tag tag : relatedTags) {
                tagsSet.add(tag.getName());
            }

            Event activeEvent = ActiveEventHelper.getActiveEvent(this);
            if (relatedPolls == null) {
                // When the poll feature is off, an empty list is cached, so no query runs and no
                // section is shown.
                relatedPolls = buildPolls(tagsSet, activeEvent);
            }
            if (!relatedPolls.isEmpty()) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_live_polls_title)));
                viewBinders.add(new SurveyPollDataBinder(adapter, relatedPolls, getDataModel()));
            }

            if (relatedSurveys == null) {
                relatedSurveys = buildSurveys(tagsSet, activeEvent);
            }
            if (!relatedSurveys.isEmpty()) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_surveys_title)));
                viewBinders.add(new SurveyPollDataBinder(adapter, relatedSurveys, getDataModel()));
            }

            if (presentingAtSessions == null) {
                presentingAtSessions = buildPresentingAtSessions();
            }
            if (!presentingAtSessions.isEmpty()) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_presenting_at_title)));
                viewBinders.add(new SessionRowDataBinder(adapter, presentingAtSessions));
            }

            if (contactInfo == null) {
                // Contact rows are built from the person with the resource helper created for the
                // person entity name.
                contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), resIdHelper);
            }
            if (!contactInfo.isEmpty()) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_contact_info_title)));
                viewBinders.add(new ContactInfoRowDataBinder(adapter, contactInfo));
            }

            if (relatedPhotos == null) {
                relatedPhotos = new DetailPhotosModel();
                // Only planner-created photos are loaded here, and the section appears when
                // plannerPhotosCount is above zero.
                relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
            }
            if (relatedPhotos.plannerPhotosCount() > 0) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_photos_title)));
                viewBinders.add(new PhotoDataBinder(adapter, relatedPhotos, "people", getOid(), getActivity()));
            }

            // Documents are rebuilt on every call and are not cached in a field, unlike the other
            // sections.
            List<Asset> documents = buildDocuments();
            if (!documents.isEmpty()) {
                viewBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_documents_title)));
                viewBinders.add(new DocsDataBinder(adapter, documents));
            }

            if (relatedTags != null && !relatedTags.isEmpty()){
                // The link template holds a %s placeholder for a tag oid and requests pages of 20.
                viewBinders.add(new TagDataBinder(adapter, relatedTags,
                        "nx://multilevelList/?listName=PeopleByTag&listLevel=1&tag_oid=%s&queryPageSize=20",
                        getTableName(), resIdHelper));
            }

            // Binder order here is the on-screen order, with the header first, which
            // toggleBookmark relies on when it redraws row 0.
            adapter.addAllBinder(viewBinders);
            this.adapter = adapter;
        }
    }

    private PersonDetailMainSection buildMainSection() {
        Asset imageAsset = getDataModel().imageMainAsset();
        return new PersonDetailMainSection.Builder()
                .name(getDataModel().displayName())
                .jobTitle(getDataModel().getTitle())
                .organization(getDataModel().getOrganizationName())
                .imageUrl(imageAsset != null ? imageAsset.getAssetUrl() : null)
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                .hasNote(false)
                .build();
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        View view = getView();
        if (view == null)
            return;

        recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Turning off change animations lets notifyItemChanged(0) from a bookmark toggle redraw
        // the header in place instead of cross-fading it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        // The saved state is restored after the adapter and layout manager are set, so the scroll
        // position applies to real items.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.view_detail_main_progressbar);
        progressBar.setVisibility(View.GONE);
    }

    private List<Survey> buildPolls(Set<String> tags, Event activeEvent) {
        // A disabled poll feature yields an immutable empty list rather than a query.
        if (!activeEvent.featureEnabled(Event.Feature.POLL)){
            return Collections.emptyList();
        }
        // Polls are fetched as POLLING-type surveys tied to this person or to any of the given tag
        // names.
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.POLLING);
    }

    private List<Survey> buildSurveys(Set<String> tags, Event activeEvent) {
        if (!activeEvent.featureEnabled(Event.Feature.SURVEY)){
            return Collections.emptyList();
        }
        // Same as buildPolls, but gated by the survey feature and limited to STANDARD-type
        // surveys.
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
    }

    private List<SessionRow> buildPresentingAtSessions() {
        // Sessions of the PRESENTING type for this person's oid.
        return SessionRow.getSessions(SessionRow.SessionType.PRESENTING, getDataModel().getOid());
    }

    private List<Asset> buildDocuments(){
        List<Asset> docs = new ArrayList<>();
        for (Asset asset : getDataModel().documentAssets()){
            // Keeps only assets whose type is exactly "DOCUMENT"; the comparison is
            // case-sensitive, and a null type is skipped.
            if ("DOCUMENT".equals(asset.getAssetType())){
                docs.add(asset);
            }
        }
        return docs;
    }

    private List<Asset> buildPlannerCreatedPhotos(){
        return getDataModel().imageDetailAssets();
    }

    private List<Tag> buildTags() {
        // Tags come back sorted by name in ascending order, ignoring case under SQLite NOCASE
        // collation.
        return Tag.getRelatedTagsForEntity(getTableName(), getOid(), "name COLLATE NOCASE ASC");
    }

    @Override
    protected String getDetailContentTitle() {
        // Returns null when no person model is loaded.
        return getDataModel() != null ? getDataModel().displayName() : null;
    }

    @Override
    protected void logPageViewedMetric() {
        super.logPageViewedMetric();
        // Adds a person page-view fact keyed by the oid, after the superclass's own logging.
        CCPageViewFact.track("person", getOid(), null, null);
    }
}
