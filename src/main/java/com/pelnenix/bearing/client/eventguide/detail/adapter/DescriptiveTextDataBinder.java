package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.view.ExpandableTextView;

/**
 * Binds one long text row (description, bio) that collapses to a few lines with a show more /
 * show less toggle; the collapsed state lives in the ExpandableText, so it outlives the row.
 */
public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<DescriptiveTextDataBinder.ViewHolder> {

    /**
     * May be null. Nothing is then bound, but the row still counts as one item.
     */
    private final ExpandableText data;

    public DescriptiveTextDataBinder(RecyclerViewDataBindAdapter adapter, ExpandableText data) {
        super(adapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_descriptive_text, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data != null) {
            holder.text.setExpandableData(data);
        }
    }

    @Override
    public int getItemCount() {
        // Always one row, even when data is null.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (ExpandableTextView) itemView.findViewById(R.id.view_detail_descriptive_text);
        }
    }
}
