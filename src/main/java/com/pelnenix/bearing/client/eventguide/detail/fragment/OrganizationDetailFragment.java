/*
 * Shows one organization's detail screen as a RecyclerView list built from section binders.
 * onCreate restores any section data saved earlier. buildOtherObjects builds whatever is still
 * missing from the data model and the database, then adds a header and binder only for sections
 * that have content, and stores the finished adapter. onFinishFetchingAllRelatedObjects attaches
 * that adapter, restores the scroll position and hides the progress bar, so it needs
 * buildOtherObjects to have run first. Clicks on the bottom buttons open the note editor or toggle
 * the bookmark, sometimes after an optional login dialog, and a toggle redraws the first row.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.OrganizationMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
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
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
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
 * A class for displaying the Organization Landing Page
 */
public class OrganizationDetailFragment extends ShareableDetailFragment<Organization> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    /**
     * Built in buildOtherObjects and attached in onFinishFetchingAllRelatedObjects. toggleBookmark
     * also uses it to refresh position 0, which is the main section binder.
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * Holds name, image, location and the note and bookmark flags for the top row. It is restored
     * from saved state or built once, and its flags are refreshed on every build.
     */
    private OrganizationDetailMainSection relatedMainData;
    /**
     * Polls and surveys are both Survey lists, fetched with different survey types. For these
     * cached sections, null means not built yet, while an empty list means built and hidden.
     */
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<ContactInfoRow> contactInfo;
    private DetailPhotosModel relatedPhotos;
    private List<Tag> relatedTags;
    private ExpandableText descriptionData;
    /**
     * Scroll position of the list. It is captured in onPause, written in onSaveInstanceState and
     * reapplied once the adapter is attached.
     */
    private Parcelable listState;
    /**
     * Stays null until onFinishFetchingAllRelatedObjects finds it in a live view, and onPause
     * checks for that.
     */
    private RecyclerView recyclerView;
    private BookmarkHelper bookmarkHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any click handler can reach toggleBookmark, which calls it.
        bookmarkHelper = new BookmarkHelper();
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("organization_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");
            relatedPhotos = savedInstanceState.getParcelable("allRelatedPhotos");
            // The array is null when the list was null at save time. The field then stays null and
            // buildOtherObjects rebuilds it.
            Parcelable[] tagParcelables = savedInstanceState.getParcelableArray("organization_tags");
            if (tagParcelables != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagParcelables, Tag.class);
            }
            Parcelable[] pollParcelables = savedInstanceState.getParcelableArray("polls");
            if (pollParcelables != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(pollParcelables, Survey.class);
            }
            Parcelable[] surveyParcelables = savedInstanceState.getParcelableArray("surveys");
            if (surveyParcelables != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(surveyParcelables, Survey.class);
            }
            Parcelable[] contactParcelables = savedInstanceState.getParcelableArray("contact_info");
            if (contactParcelables != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(contactParcelables, ContactInfoRow.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    protected void buildOtherObjects(Bundle bundle) {
        super.buildOtherObjects(bundle);
        // Without a data model, nothing is built and the adapter field stays unset.
        Organization organization = getDataModel();
        if (organization == null) {
            return;
        }
        List<RecyclerViewDataBinder> binderList = new ArrayList<>();
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        // Passes "organization", which is the simple class name lowercased. Locale.US keeps that
        // stable on devices whose locale lowercases letters differently. Contact rows and the tag
        // row share this helper.
        LocalizationResIdHelper localizationResIdHelper = new LocalizationResIdHelper(Organization.class.getSimpleName().toLowerCase(Locale.US));
        // buildPolls and buildSurveys call featureEnabled on this event, so it has to be non-null
        // whenever either list was not restored.
        Event currentEvent = ActiveEventHelper.getActiveEvent(this);
        // main info
        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }
        // Check whether the current organization has a note in the database so the notes icon reflects it.
        CompassItem compassItem = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid());
        boolean hasNote = compassItem != null;
        relatedMainData.setHasNote(hasNote);
        relatedMainData.setDetailMainCallback(this);

        // Overrides the false placeholder set in buildMainSection, and any restored value, with
        // the stored bookmark state.
        boolean isBookmarked = Bookmark.isBookmark(getTableName(), getOid());
        relatedMainData.setIsBookmarked(isBookmarked);

        // main info section
        binderList.add(new OrganizationMainSectionDataBinder(adapter, relatedMainData));
        // social network section
        if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl()) || !TextUtils.isEmpty(getDataModel().getFacebookUrl()) || !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
            binderList.add(new SocialNetworkDataBinder(adapter, getDataModel()));
        }
        // description section
        if (descriptionData == null) {
            // just pass in the description to build out an ExpandableText object
            descriptionData = new ExpandableText(getDataModel().getOrgDescription());
        }
        // The header and text are added only for a non-empty description, so a null or ""
        // description leaves out the whole section.
        if (!TextUtils.isEmpty(descriptionData.getText())) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_description_title)));
            binderList.add(new DescriptiveTextDataBinder(adapter, descriptionData));
        }
        // Tags are built before polls and surveys because their names are used to find related
        // surveys.
        if (relatedTags == null) {
            relatedTags = buildTags();
        }
        // Duplicate names collapse. For example, two tags both named "Food" give a one-element
        // set. Matching is case-sensitive, so "Food" and "food" stay separate.
        Set<String> tagNameSet = new HashSet<>(relatedTags.size());
        for (Tag tag : relatedTags) {
            tagNameSet.add(tag.getName());
        }
        // polls section
        if (relatedPolls == null) {
            relatedPolls = buildPolls(tagNameSet, currentEvent);
        }
        // Same pattern for every section: the header and binder appear only when the list has
        // entries. An empty list is still cached, so the lookup is not repeated.
        if (!relatedPolls.isEmpty()) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_live_polls_title)));
            binderList.add(new SurveyPollDataBinder(adapter, relatedPolls, getDataModel()));
        }
        // surveys section
        if (relatedSurveys == null) {
            relatedSurveys = buildSurveys(tagNameSet, currentEvent);
        }
        if (!relatedSurveys.isEmpty()) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_surveys_title)));
            binderList.add(new SurveyPollDataBinder(adapter, relatedSurveys, getDataModel()));
        }
        // contact section
        if (contactInfo == null) {
            // Contact rows come from the organization's fields, and their labels are resolved
            // through the organization localization helper.
            contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), localizationResIdHelper);
        }
        if (!contactInfo.isEmpty()) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_contact_info_title)));
            binderList.add(new ContactInfoRowDataBinder(adapter, contactInfo));
        }
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            // Only planner-created detail images are put into the photo model here.
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        if (relatedPhotos.plannerPhotosCount() > 0) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_photos_title)));
            // "organizations" equals getTableName() and, together with the oid, identifies the
            // owner of the photos.
            binderList.add(new PhotoDataBinder(adapter, relatedPhotos, "organizations", getOid(), getActivity()));
        }

        // Documents are neither cached nor saved, so they are filtered again on every build.
        List<Asset> documentAssets = buildDocuments();
        if (!documentAssets.isEmpty()) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_documents_title)));
            binderList.add(new DocsDataBinder(adapter, documentAssets));
        }
        if (relatedTags != null && !relatedTags.isEmpty()) {
            // The tag row has no section header and is always last. Each tag links through the
            // list URL from getOrganizationTagBaseUrl.
            binderList.add(new TagDataBinder(adapter, relatedTags, getOrganizationTagBaseUrl(), getTableName(), localizationResIdHelper));
        }
        adapter.addAllBinder(binderList);
        // The field is assigned only after every binder has been added, so
        // onFinishFetchingAllRelatedObjects never attaches a half-filled adapter.
        this.adapter = adapter;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list state @ onPause
        if (recyclerView != null) {
            // Captured while the view still exists, so onSaveInstanceState can write the latest
            // scroll position without touching the list.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lists that were never built are written as null arrays, which onCreate treats as absent
        // and rebuilds later.
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("organization_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);
        outState.putParcelable("allRelatedPhotos", relatedPhotos);
        outState.putParcelableArray("contact_info", contactInfo != null ? contactInfo.toArray(new ContactInfoRow[contactInfo.size()]) : null);
        outState.putParcelableArray("organization_tags", relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null);
        outState.putParcelableArray("polls", relatedPolls != null ? relatedPolls.toArray(new Survey[relatedPolls.size()]) : null);
        outState.putParcelableArray("surveys", relatedSurveys != null ? relatedSurveys.toArray(new Survey[relatedSurveys.size()]) : null);
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();
        // Recorded before the view check, so the player action counts even when the view is gone.
        saveAchievement();
        View main = getView();
        if (main == null) {
            return;
        }
        recyclerView = (RecyclerView) main.findViewById(R.id.view_detail_main_recyclerview);

        // disable change animations
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // With change animations off, the notifyItemChanged(0) from a bookmark toggle redraws the
        // row in place instead of cross-fading it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Restored after the layout manager and adapter are set, so the saved position has items
        // to apply to.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        ProgressBar pb = (ProgressBar) main.findViewById(R.id.view_detail_main_progressbar);
        pb.setVisibility(View.GONE);
    }

    @Override
    protected String getTableName() {
        return "organizations";
    }

    @Override
    Class<Organization> getDataModelClass() {
        return Organization.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null when no activity is attached, and an empty title when the data model is
        // missing.
        String title = null;
        if (this.getActivity() != null) {
            title = getDataModel() != null ? getDataModel().getOrganizationName() : "";
            this.getActivity().setTitle(title);
        }
        return title;
    }

    @Override
    protected String getDetailContentTitle() {
        Organization organization = getDataModel();
        return organization != null ? organization.getOrganizationName() : null;
    }

    /**
     * Requires a non-null data model, which buildOtherObjects checks first. The bookmark flag is a
     * placeholder that the caller overwrites straight away.
     */
    private OrganizationDetailMainSection buildMainSection() {
        Asset imageAsset = getDataModel().imageMainAsset();
        return new OrganizationDetailMainSection.Builder()
                .name(getDataModel().getOrganizationName())
                .imageUrl(imageAsset != null ? imageAsset.getAssetUrl() : null)
                .locationName(getDataModel().getLocationName())
                .locationOid(getDataModel().getLocationOid())
                .isBookmarked(false)
                .build();
    }

    @Override
    public void bottomButtonClicked(int index) {
        // Index 0 is the notes button and index 1 is the bookmark button. Any other index does
        // nothing.
        switch (index) {
            case 0:
                // show note editor list
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                // The optional login prompt appears only when the user is not authenticated and
                // the "loginToSyncBookmarks" setting is not enabled. Type 0 tags the dialog as the
                // bookmark case, which onOptionalLoginIgnored checks.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    // user is not authenticated: display optional login alert
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }
                break;
        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        Bundle arguments = dialog.getArguments();
        if (arguments == null) {
            return;
        }
        int dialogType = arguments.getInt("optionalLoginDialogType");
        // If the user skips login on the bookmark dialog (type 0), the bookmark is still toggled.
        if (dialogType == 0) {
            handleToggleBookmark();
        }
    }

    private List<Asset> buildDocuments() {
        List<Asset> documentList = new ArrayList<>();
        for (Asset asset : getDataModel().documentAssets()) {
            // Keeps only assets whose type is exactly "DOCUMENT". The comparison is case-sensitive
            // and null-tolerant.
            if ("DOCUMENT".equals(asset.getAssetType())) {
                documentList.add(asset);
            }
        }
        return documentList;
    }

    /**
     * Toggles the bookmark state of the shown organization.
     */
    private void handleToggleBookmark() {
        // Nothing to toggle before the main section exists. This also keeps toggleBookmark from
        // dereferencing a null section.
        if (relatedMainData == null) {
            return;
        }
        // Flips the current flag. For example, a bookmarked organization passes false, which
        // removes the bookmark.
        toggleBookmark(!relatedMainData.isBookmarked());
    }

    private List<Survey> buildPolls(Set<String> tagNameSet, Event activeEvent) {
        // When the feature is off, the result is an empty list rather than null, so it is cached
        // and the section stays hidden.
        if (!activeEvent.featureEnabled(Event.Feature.POLL)) {
            return Collections.emptyList();
        }
        return Survey.getRelatedSurveys(getDataModel(), tagNameSet, Survey.SurveyType.POLLING);
    }

    private List<Survey> buildSurveys(Set<String> tagNameSet, Event activeEvent) {
        if (!activeEvent.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.emptyList();
        }
        return Survey.getRelatedSurveys(getDataModel(), tagNameSet, Survey.SurveyType.STANDARD);
    }

    private List<Tag> buildTags() {
        // Tags are sorted by name, ignoring case.
        return Tag.getRelatedTagsForEntity("organizations", getDataModel().getOid(), "name COLLATE NOCASE ASC");
    }

    private String getOrganizationTagBaseUrl() {
        // The %s placeholder receives a tag oid, which fills the tag_oid query parameter.
        return "nx://multilevelList/?listName=ExhibitorsByCategory&listLevel=2&tag_oid=%s&queryPageSize=20";
    }

    private void toggleBookmark(boolean shouldBookmark) {
        if (getDataModel() != null) {
            // Persisted asynchronously, and only when a data model exists. The local flag and the
            // row redraw below happen either way.
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), shouldBookmark);
        }
        relatedMainData.setIsBookmarked(shouldBookmark);
        // Position 0 is the main section binder, which displays the bookmark state.
        adapter.notifyItemChanged(0);
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        // planner created photos
        return getDataModel().imageDetailAssets();
    }

    private void saveAchievement() {
        Organization organization = getDataModel();
        if (organization == null) {
            return;
        }
        // Player actions are registered only when the host activity is a GuideActivity.
        if (!(getActivity() instanceof GuideActivity)) {
            return;
        }
        // Sponsors register VIEW_SPONSOR_DETAIL, and all other organizations register
        // VIEW_ORG_DETAIL.
        if (getDataModel().getIsSponsor()) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SPONSOR_DETAIL);
        } else {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ORG_DETAIL);
        }
    }
}
