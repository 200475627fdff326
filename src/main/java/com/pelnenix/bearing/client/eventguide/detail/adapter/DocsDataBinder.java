/*
 * Binds a list of document assets as rows that show each asset's caption, with dividers between
 * rows. Each valid row stores its Asset as the item view's tag and gets one shared click listener,
 * which logs the attachment view, tracks a navigation fact and opens the asset as a PDF. Rows
 * whose asset lacks a path or an oid stay blank with a null tag.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.List;

public class DocsDataBinder extends RecyclerViewDataBinder<DocsDataBinder.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.view_session_detail_docs_row_title);
            icon = itemView.findViewById(R.id.view_session_detail_docs_row_icon);
            divider = itemView.findViewById(R.id.view_session_detail_docs_divider);
        }
    }

    private View.OnClickListener clickListener;

    private List<Asset> docsList;

    public DocsDataBinder(RecyclerViewDataBindAdapter adapter, List<Asset> docList) {
        super(adapter);
        this.docsList = docList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_docs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Asset item = docsList.get(position);

        // The divider is hidden only on the last row, e.g. with 3 assets position 2 has none while
        // positions 0 and 1 show it.
        holder.divider.setVisibility(docsList.size() - 1 == position ?
                        View.GONE : View.VISIBLE);

        // Rows without a path or oid return before the title, tag and listener are set, so a
        // recycled holder's title and tag are cleared first.
        holder.title.setText(null);
        holder.itemView.setTag(null);
        // A recycled holder may still carry the listener from an earlier valid row; with the tag
        // cleared above, its clicks find no asset and do nothing.
        if (TextUtils.isEmpty(item.getAssetPath())) {
            return;
        }

        if (TextUtils.isEmpty(item.getOid())) {
            return;
        }

        holder.title.setText(item.getCaption());

        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    /**
     * Built on first use and shared by all rows, so it reads the asset from the clicked view's tag
     * rather than holding one.
     */
    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Asset asset = (Asset) v.getTag();
                    if (asset != null) {
                        // Both analytics calls run before the PDF opens, each using the asset's
                        // table name and oid.
                        AnalyticsEngine.logDetailPageAttachmentViewedMetrics(asset.getEntityTableName(), asset.getOid(), asset);
                        CCAnalyticsExtentions.trackFact(() -> new CCNavigationActionFact(
                                "pdf",
                                asset.getOid(), "detail", asset.getEntityTableName(),
                                asset.getEntityRecordOid()));
                        new NavigatorUrl().openPdfAsset(asset, v.getContext());
                    }
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        return docsList.size();
    }
}
