/*
 * Shows a single section that holds all of an entity's tags as buttons in a FlowLayout. Each
 * button opens a URL built from its tag's oid and logs a tag-tap event. newViewHolder sets the
 * localized section title once per inflated view, while bindViewHolder rebuilds the buttons from
 * tagListData on every bind. Each button carries its Tag as the view tag. The shared
 * tagClickListener formats tagBaseUrl with that tag's oid, starts the resulting activity intent,
 * and logs the tap with the entity table name.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledMaterialButton;

import java.util.List;

public class TagDataBinder extends RecyclerViewDataBinder<TagDataBinder.ViewHolder>  {

    private List<Tag> tagListData;
    /**
     * A format pattern that getTagUrl fills with a tag's oid as its only argument.
     */
    private String tagBaseUrl;
    private final String entityTableName;
    private final LocalizationResIdHelper resIdHelper;

    public TagDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Tag>  tagListData, String tagBaseUrl, String entityTableName, LocalizationResIdHelper resIdHelper){
        super(dataBindAdapter);
        this.tagListData = tagListData;
        this.tagBaseUrl = tagBaseUrl;
        this.entityTableName = entityTableName;
        this.resIdHelper =resIdHelper;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View itemView =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_section_tags, parent, false);
        //We need to follow protocol snd instantiate the view holder,
        ViewHolder viewHolder = new ViewHolder(itemView);
        //Then you can set any static views that do not require an action here.
        //Set the title of the setction
        Resources res = viewHolder.itemView.getResources();
        // The title is static, so it is set here once per inflated view rather than on every bind.
        // Its resource id is looked up by the key "detail_tags_title" through resIdHelper.
        viewHolder.sectionTitle.setText(res.getText(resIdHelper.getStringResId(res, "detail_tags_title")));
        return viewHolder;
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder, int position) {
        //All other dynamic views should be set here.
        //populate the view with the list of tags
        populateTags(viewHolder, tagListData);
    }

    @Override
    public int getItemCount() {
        // All tags go in this one item, so the count is one whatever the size of the list.
        return 1;
    }


    static class ViewHolder extends RecyclerView.ViewHolder{

        TextView sectionTitle;
        FlowLayout flowLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView)itemView.findViewById(R.id.view_detail_tags_section_title);
            flowLayout = (FlowLayout)itemView.findViewById(R.id.view_session_detail_flowlayout);
        }
    }

    /**
     * Populates the flow layout with programmatically added tags
     */
    private void populateTags(ViewHolder viewHolder, List<Tag> tags) {
        if(viewHolder.itemView == null || tags.size() <= 0){
            return;
        }
        // Rebinding a reused holder would otherwise add a second set of buttons after the first.
        if(viewHolder.flowLayout.getChildCount() > 0){
            viewHolder.flowLayout.removeAllViews();
        }

        for (Tag tag : tags) {
            // The button is inflated against the FlowLayout without attaching it, so it takes that
            // parent's layout params; addView below then attaches it.
            StyledMaterialButton button = (StyledMaterialButton) LayoutInflater.from(viewHolder.flowLayout.getContext())
                    .inflate(R.layout.view_session_detail_item_tag, viewHolder.flowLayout, false);
            button.setText(tag.getName());
            button.setOnClickListener(tagClickListener);
            // The listener finds which tag was tapped by reading this view tag.
            button.setTag(tag);
            viewHolder.flowLayout.addView(button);
        }
    }

    /**
     * A single listener instance is created with the binder and shared by every tag button.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tagObject = v.getTag();

            if (tagObject instanceof Tag) {
                Tag tag = (Tag) tagObject;
                String url = getTagUrl(tag);

                // A URL that formats to empty opens nothing and logs nothing.
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                IntentBuilder builder = new IntentBuilder();
                v.getContext().startActivity(builder.buildBaseActivityIntentFromNxUrl(v.getContext(), url));

                // Logging follows startActivity, so the event is recorded only if that call
                // returns.
                AnalyticsEngine.logEventTagTappedAction(TrackedParameterContext.ACTION_CONTEXT_DETAIL, tag.getName(), entityTableName, tag.getOid());
            }
        }

    };

    private String getTagUrl(Tag tag) {
        // String.format ignores extra arguments, so if the pattern has no placeholder, every tag
        // gets the same URL.
        return String.format(tagBaseUrl, tag.getOid());
    }
}
