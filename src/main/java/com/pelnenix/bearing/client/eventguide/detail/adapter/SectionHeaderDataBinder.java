package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * Binds the one title row above a section of a detail page. The optional view id is given to the
 * row, so the section can be found by it (e.g. R.id.sessionDetail_presenters_title).
 */
public class SectionHeaderDataBinder extends RecyclerViewDataBinder<SectionHeaderDataBinder.ViewHolder> {

    /**
     * Not final: setText replaces it.
     */
    private String text;
    private final int viewId;

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter adapter, String text) {
        // View.NO_ID leaves the row without an id.
        this(adapter, text, View.NO_ID);
    }

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter adapter, String text, int viewId) {
        super(adapter);
        this.text = text;
        this.viewId = viewId;
    }

    /** Changes the title; the caller notifies the adapter. */
    public void setText(String text) {
        // Nothing is redrawn here. Until the adapter is notified and the row rebound, the old
        // title stays on screen.
        this.text = text;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_section_header, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The id is set on every bind, including NO_ID, so a recycled header never keeps another
        // section's id.
        holder.itemView.setId(viewId);
        holder.title.setText(text);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.view_detail_section_header_title);
        }
    }
}
