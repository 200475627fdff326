/*
 * Shows one page's detail screen as a RecyclerView list of binders: a main section, then photos,
 * documents and tags. onCreate restores saved section data, and buildOtherObjects builds whatever
 * is missing and keeps only sections that have content. onFinishFetchingAllRelatedObjects attaches
 * the stored adapter, restores the scroll position and hides the progress bar. Scroll position and
 * section data are saved across recreation, and each view is also logged as a page view metric.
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
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PageMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A class for displaying the Page Detail Page
 */
public class PageDetailFragment extends DetailFragment<Page> {

    /**
     * Built in buildOtherObjects and attached in onFinishFetchingAllRelatedObjects.
     */
    private RecyclerViewListBindAdapter adapter;
    private PageDetailMainSection relatedMainData;
    /**
     * Document list, cached and saved with the other sections so a restored instance does not
     * filter assets again.
     */
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;
    private DetailPhotosModel relatedPhotos;
    /**
     * Captured in onPause, saved with the instance state and reapplied after the adapter is
     * attached.
     */
    private Parcelable listState;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("page_main_data");
            relatedPhotos = savedInstanceState.getParcelable("related_photos");
            // A null array means the list was never built. The field then stays null and
            // buildOtherObjects rebuilds it.
            Parcelable[] docParcelables = savedInstanceState.getParcelableArray("page_docs");
            if (docParcelables != null) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(docParcelables, Asset.class);
            }
            Parcelable[] tagParcelables = savedInstanceState.getParcelableArray("page_tags");
            if (tagParcelables != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagParcelables, Tag.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("page_main_data", relatedMainData);
        outState.putParcelable("related_photos", relatedPhotos);
        outState.putParcelableArray("page_docs", relatedDocs != null ? relatedDocs.toArray(new Asset[relatedDocs.size()]) : null);
        outState.putParcelableArray("page_tags", relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected String getTableName() {
        return "pages";
    }

    @Override
    Class<Page> getDataModelClass() {
        return Page.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null when no activity is attached, and an empty title when the data model is
        // missing.
        if (this.getActivity() == null) {
            return null;
        }
        String title = getDataModel() != null ? getDataModel().getName() : "";
        this.getActivity().setTitle(title);
        return title;
    }

    @Override
    protected void buildOtherObjects(Bundle bundle) {
        // Without a data model, no binders are built and the adapter field stays unset.
        if (getDataModel() == null) {
            return;
        }
        List<RecyclerViewDataBinder> binderList = new ArrayList<>();
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        // Passes "page", the simple class name lowercased. Locale.US keeps the result the same on
        // every device locale.
        LocalizationResIdHelper localizationResIdHelper = new LocalizationResIdHelper(Page.class.getSimpleName().toLowerCase(Locale.US));
        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }
        // buildMainSection returns null without a data model, so the top row is added only when a
        // section exists.
        if (relatedMainData != null) {
            binderList.add(new PageMainSectionDataBinder(adapter, relatedMainData));
        }
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        // Photos need at least one image and a non-empty oid, because PhotoDataBinder receives the
        // oid as the owner id.
        if (relatedPhotos.plannerPhotosCount() > 0 && !TextUtils.isEmpty(getOid())) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.page_detail_photos_title)));
            binderList.add(new PhotoDataBinder(adapter, relatedPhotos, "pages", getOid(), getActivity()));
        }
        // docs section
        if (relatedDocs == null) {
            relatedDocs = buildDocuments();
        }
        // An empty document list is cached but adds neither a header nor a binder.
        if (!relatedDocs.isEmpty()) {
            binderList.add(new SectionHeaderDataBinder(adapter, getString(R.string.page_detail_documents_title)));
            binderList.add(new DocsDataBinder(adapter, relatedDocs));
        }
        if (relatedTags == null) {
            relatedTags = buildTags();
        }
        if (!relatedTags.isEmpty()) {
            // the base query url of tag row
            String baseTagUrl = "nx://multilevelList/?listName=PagesByTag&listLevel=1&tag_oid=%s&queryPageSize=20";
            binderList.add(new TagDataBinder(adapter, relatedTags, baseTagUrl, getTableName(), localizationResIdHelper));
        }
        adapter.addAllBinder(binderList);
        this.adapter = adapter;
    }

    private PageDetailMainSection buildMainSection() {
        // Returns null when there is no data model, and the caller skips the section in that case.
        if (getDataModel() == null) {
            return null;
        }
        Asset imageAsset = getDataModel().imageMainAsset();
        return new PageDetailMainSection.Builder()
                .name(getDataModel().getName())
                .imageUrl(imageAsset != null ? imageAsset.getAssetUrl() : null)
                .description(getDataModel().getDescription())
                .build();
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        // Returns an empty list instead of reading the images of a missing model.
        if (getDataModel() == null) {
            return Collections.emptyList();
        }
        return getDataModel().imageDetailAssets();
    }

    private List<Asset> buildDocuments() {
        List<Asset> documentList = new ArrayList<>();
        for (Asset asset : getDataModel().documentAssets()) {
            // Keeps only assets whose type is exactly "DOCUMENT".
            if ("DOCUMENT".equals(asset.getAssetType())) {
                documentList.add(asset);
            }
        }
        return documentList;
    }

    private List<Tag> buildTags() {
        // Tags for this page are sorted by name, ignoring case.
        return Tag.getRelatedTagsForEntity(getTableName(), getOid(), "name COLLATE NOCASE ASC");
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View main = getView();
        if (main == null) {
            return;
        }
        recyclerView = (RecyclerView) main.findViewById(R.id.view_detail_main_recyclerview);

        // disable change animations
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // With change animations off, item updates redraw rows in place without a cross-fade.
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
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    protected void logPageViewedMetric() {
        super.logPageViewedMetric();
        // CCPageViewFact: store page viewed stats by id
        CCPageViewFact.track("page", getOid(), null, null);
    }
}
