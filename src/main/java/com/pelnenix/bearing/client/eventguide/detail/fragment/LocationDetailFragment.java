/*
 * Shows a location as a vertical list of sections built from the fetched Location model.
 * buildOtherObjects puts the section binders into an adapter, and
 * onFinishFetchingAllRelatedObjects attaches that adapter to the RecyclerView, restores the scroll
 * position and hides the progress bar. The main section, description and contact rows are kept in
 * fields and written to the saved-state bundle. onCreate reads them back, and buildOtherObjects
 * builds only the pieces that are still null. Bottom-button clicks open the notes editor or toggle
 * the bookmark, sometimes after an optional login prompt.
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
import com.pelnenix.bearing.client.eventguide.detail.adapter.LocationDetailMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the action-button callback for the main section and as the handler for the
 * optional-login dialog.
 */
public class LocationDetailFragment extends ShareableDetailFragment<Location> implements BasicDetailMainCallback,
                                                                                         DetailOptionallyLoginCallback
{

    /**
     * Built in buildOtherObjects and stays null when there is no data model; toggleBookmark treats
     * its item 0 as the main section.
     */
    private RecyclerViewListBindAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The layout manager's saved scroll state: captured in onPause, stored under
     * "recycler_layout_position" and applied once the list is attached.
     */
    private Parcelable listState;

    private BookmarkHelper bookmarkHelper;

    //to support persisting the state of updated expandable fields after orientation change
    private ExpandableText descriptionData;
    /**
     * Holds the bookmark and note flags shown in the first list row.
     */
    private LocationDetailMainSection relatedMainData;
    private List<ContactInfoRow> contactInfo;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {

            // These keys must match the ones written in onSaveInstanceState.
            listState = savedInstanceState.getParcelable("recycler_layout_position");

            relatedMainData = savedInstanceState.getParcelable("location_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");

            // Contact rows are stored as an array, and null is stored when they were never built,
            // so this null check is needed.
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("contact_info");
            if (parcelables != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(parcelables, ContactInfoRow.class);
            }
        }

         bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    protected void buildOtherObjects(Bundle args) {
        super.buildOtherObjects(args);

        // Without a model no binders are built and adapter stays null.
        if (null != getDataModel()) {


            final List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
            final RecyclerViewListBindAdapter listBindAdapter = new RecyclerViewListBindAdapter();
            final LocalizationResIdHelper helper = new LocalizationResIdHelper(Location.class.getSimpleName().toLowerCase());

            // A restored section keeps a bookmark flag already flipped by toggleBookmark instead
            // of querying stored bookmarks again.
            if (relatedMainData == null) {
                relatedMainData = buildMainSection();
            }

            // set note
            relatedMainData.setHasNote(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null);

            // Set on every build, and the note flag is recomputed above, so a restored section
            // points at this fragment instance and shows current note state.
            relatedMainData.setDetailMainCallback(this); // for action button in LocationDetailMainSectionDataBinder
            // Added first so the main section is adapter position 0.
            dataBinders.add(new LocationDetailMainSectionDataBinder(listBindAdapter, relatedMainData));

            // The social section appears if any one of the three URLs is non-empty, for example
            // when only the Twitter URL is set.
            if ( !TextUtils.isEmpty(getDataModel().getLinkedinUrl()) || !TextUtils.isEmpty(getDataModel().getFacebookUrl()) || !TextUtils.isEmpty(getDataModel().getTwitterUrl()))
            {
                dataBinders.add(new SocialNetworkDataBinder(listBindAdapter, getDataModel()));
            }

            // DESCRIPTION
            if (descriptionData == null) {
                // Reusing a restored ExpandableText keeps its expansion state; it is built fresh
                // only on first creation.
                descriptionData = new ExpandableText( getDataModel().getLocationDescription());
            }

            // Header and text are added or skipped together, so a null or empty description leaves
            // no empty titled section.
            if (!TextUtils.isEmpty(descriptionData.getText())) {
                dataBinders.add(new SectionHeaderDataBinder(listBindAdapter, getString(R.string.location_detail_description_title)));
                dataBinders.add(new DescriptiveTextDataBinder( listBindAdapter, descriptionData));
            }

            //CONTACT INFO
            if (contactInfo == null) {
                // The helper was created with the key "location", the lowercased simple class
                // name.
                contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), helper);
            }

            // An empty contact list adds no header either.
            if (!contactInfo.isEmpty()) {
                dataBinders.add(new SectionHeaderDataBinder(listBindAdapter, getString(R.string.location_detail_contact_info_title)));
                dataBinders.add(new ContactInfoRowDataBinder(listBindAdapter, contactInfo));
            }


            listBindAdapter.addAllBinder(dataBinders);

            adapter = listBindAdapter;
        }
    }

    /**
     * hasNote starts false because buildOtherObjects sets the real value right after. The bookmark
     * flag comes from the stored bookmarks for this table and oid.
     */
    private LocationDetailMainSection buildMainSection() {
        final LocationDetailMainSection.Builder detailMainSectionBuilder = new LocationDetailMainSection.Builder()
                                           .name(getDataModel().name())
                                           .url(NavigatorUrl.detailMapUrlWithTableNameAndOid(null, getDataModel().getOid()))
                                           .latitude(getDataModel().getLatitude())
                                           .longitude(getDataModel().getLongitude())
                                           .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                                           .hasNote(false);

        return detailMainSectionBuilder.build();
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        final View view = getView();

        // With no view, for instance once it has been destroyed, there is nothing to attach the
        // list to.
        if (null == view) {
            return;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
        final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations off, the notifyItemChanged(0) after a bookmark toggle redraws the
        // row in place instead of cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);// Make sure to set the visibility
        // Restored after the adapter is set so the saved position refers to rows that exist.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        final ProgressBar loadingProgressBar = (ProgressBar) view.findViewById(R.id.view_detail_main_progressbar);
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list state
        if (recyclerView != null) {
            // Taken here so that the later save holds the latest scroll position. If the list was
            // never attached, the restored state is kept.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("recycler_layout_position", listState);

        //saving adapter data in as expandable states
        outState.putParcelable("location_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);

        // The list is copied into a typed array because the bundle stores Parcelable arrays, not
        // lists.
        outState.putParcelableArray("contact_info", contactInfo != null ? contactInfo.toArray(new ContactInfoRow[contactInfo.size()]) : null );
    }

    @Override
    protected String getTableName() {
        // Used for the note lookup, the bookmark lookup and the bookmark toggle.
        return "locations";
    }

    @Override
    Class<Location> getDataModelClass() {
        return Location.class;
    }

    @Override
    protected String setupTitleBarText()
    {
        // Returns null when there is no activity, and an empty title when the model is missing.
        String newTitle = null;
        if (getActivity() != null)
        {
            newTitle = (getDataModel() != null) ? getDataModel().getName() : "";
            getActivity().setTitle(newTitle);
        }
        return newTitle;
    }

    /**
     * For optional login
     */
    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialogFragment)
    {

        Bundle args = dialogFragment.getArguments();

        if (args == null)
        {
            return;
        }

        // Bundle.getInt returns 0 when the key is absent, so a dialog without this argument counts
        // as the bookmark prompt.
        int dialogType = args.getInt("optionalLoginDialogType");

        // type 0 is the bookmark login prompt shown from bottomButtonClicked
        if (dialogType != 0)
        {
            return;
        }

        // Ignoring the login prompt still toggles the bookmark.
        toggleBookmark();
    }

    @Override
    protected String getDetailContentTitle() {
        return (getDataModel() != null) ? getDataModel().getName() : null;
    }

    @Override
    public void bottomButtonClicked(int clickedIndex) {
        switch (clickedIndex) {
            case 0:
                // The notes editor opens only when actionRedirected returns false.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                boolean userAuthenticated = AuthenticationHelper.isAuthenticated();
                boolean canUseAuthBookmarksFeature = AppSetting.settingEnabledForKey("loginToSyncBookmarks");
                // The toggle runs at once when the user is authenticated or the
                // "loginToSyncBookmarks" setting is on. Otherwise a type-0 prompt is shown, and
                // ignoring it reaches onOptionalLoginIgnored, which then toggles.
                if (userAuthenticated || canUseAuthBookmarksFeature)
                {
                    toggleBookmark();
                }
                else
                {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                }
                break;
        }
    }

    private void toggleBookmark()
    {
        // Nothing is toggled when no main section was built.
        if (relatedMainData == null) {
            return;
        }

        // Inverts the current flag: a bookmarked location sends false, an unbookmarked one sends
        // true.
        boolean setBookmark = !relatedMainData.isBookmarked();

        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), setBookmark);
        // The shown flag changes right away without waiting for the async call, then row 0 is
        // rebound to show it.
        relatedMainData.setIsBookmarked(setBookmark);
        adapter.notifyItemChanged(0);
    }
}
