/*
 * Binds one row per Presenter in the list, and the whole list forms one section of the detail
 * page. Each row view carries the presenter's person oid as its tag, and one shared
 * DetailRowClickListener for the people table reads that tag on tap to open the person's detail.
 * Every bind resets the title and image as well as setting them, because a recycled holder may
 * still hold the previous presenter's values.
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
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.List;

/**
 * Binds a session's presenters: photo, name and job title of each presenter's person; tapping a
 * row opens that person's detail.
 */
public class PresenterDataBinder extends RecyclerViewDataBinder<PresenterDataBinder.ViewHolder> {

    /**
     * Read on every bind and every count, so it must not be null; its size is the number of rows.
     */
    private final List<Presenter> presenters;
    /**
     * One listener serves all rows; it takes the oid from the tapped row's tag rather than from a
     * captured presenter.
     */
    private final View.OnClickListener clickListener = new DetailRowClickListener("people");

    public PresenterDataBinder(RecyclerViewDataBindAdapter adapter, List<Presenter> presenters) {
        super(adapter);
        this.presenters = presenters;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Presenter presenter = presenters.get(position);
        Person person = presenter.getPerson();
        // Hides the divider under the last row only. With 3 presenters, positions 0 and 1 show it
        // and position 2 does not.
        holder.divider.setVisibility(position == presenters.size() - 1 ? View.GONE : View.VISIBLE);
        // Tag and listener are set before the null-person branch, so an empty row is still
        // tappable; the listener does nothing when no detail URL comes back.
        holder.itemView.setTag(presenter.getPersonOid());
        holder.itemView.setOnClickListener(clickListener);
        // A presenter whose person is missing from the data shows an empty row.
        if (person == null) {
            holder.name.setText(null);
            holder.title.setVisibility(View.GONE);
            // Resets to the default avatar so a recycled holder does not keep the previous
            // presenter's photo.
            holder.image.setImageResource(R.drawable.default_avatar_round);
            return;
        }
        holder.name.setText(person.displayName());
        if (!TextUtils.isEmpty(person.getTitle())) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(person.getTitle());
        } else {
            holder.title.setVisibility(View.GONE);
        }
        Asset image = person.imageMainAsset();
        if (image != null && !TextUtils.isEmpty(image.getAssetUrl())) {
            ImageLoader.loadImage(holder.image, image.getAssetUrl());
        } else {
            // The same reset applies when the person has no main image or its URL is empty.
            holder.image.setImageResource(R.drawable.default_avatar_round);
        }
    }

    @Override
    public int getItemCount() {
        return presenters.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView title;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.view_session_detail_presenter_row_image);
            name = (TextView) itemView.findViewById(R.id.view_session_detail_presenter_row_name);
            title = (TextView) itemView.findViewById(R.id.view_session_detail_presenter_row_title);
            divider = itemView.findViewById(R.id.view_session_detail_presenter_row_divider);
        }
    }
}
