/*
 * Binds a single-row page detail header with an optional image, a title and a description with
 * links. The title is shown only together with the image: with no image URL, both are hidden even
 * if the page has a name. The description is formatted by NXLinkify, and its view gets
 * SafeLinkMovementMethod once, when the holder is created.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

public class PageMainSectionDataBinder extends RecyclerViewDataBinder<PageMainSectionDataBinder.ViewHolder> {

    private PageDetailMainSection data;

    public PageMainSectionDataBinder(RecyclerViewDataBindAdapter addable, PageDetailMainSection data) {
        super(addable);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater inflater =
                LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.view_page_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data == null) {
            return;
        }

        // Starts the image load on every bind, using a grey-tinted target and cross-fade.
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            holder.mainImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                    data.getImageUrl(), new ImageLoader.Options() {{
                        this.crossFade = true;
            }});
            // With an image but an empty name, the title keeps whatever visibility it already had.
            if (!TextUtils.isEmpty(data.getName())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(data.getName());
            }
        } else {
            holder.mainImage.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            // NXLinkify writes the formatted description into the view using the view's own
            // context.
            NXLinkify.setDescription(data.getDescription(), holder.description, holder.description.getContext());
        } else {
            holder.description.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The section is always exactly one row.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        PendingImageLayout mainImage;
        TextView title;
        TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_page_detail_main_image);
            title = (TextView) itemView.findViewById(R.id.view_page_detail_name);
            description = (TextView) itemView.findViewById(R.id.view_page_detail_description);
            // Set once per holder rather than on each bind, so recycled rows keep it.
            description.setMovementMethod(new SafeLinkMovementMethod());
        }
    }

}
