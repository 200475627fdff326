/*
 * Builds a horizontal strip of thumbnails from a DetailPhotosModel in one row. Each bind clears
 * the container and inflates a thumbnail for every photo with a non-empty URL, planner photos
 * before user photos. When an activity was given, each shown asset is also added to one
 * FullScreenImageLoader made for that bind, and a tap shows the tapped asset through it. The add
 * button appears only when the model has a session callback. isLoading and the photos field are
 * open to subclasses, which can use them to show a progress bar and swap in a new model.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one row with a strip of a detail page's photos, planner photos first, then users'
 * photos; tapping one opens the photos full screen for the entity (table name and oid). When the
 * photos model has a session callback, an add photo button tells it button 4.
 */
public class PhotoDataBinder extends RecyclerViewDataBinder<PhotoDataBinder.ViewHolder> {

    /**
     * Protected and not final, so a subclass can assign a new model before a rebind.
     */
    protected DetailPhotosModel photos;
    private final String tableName;
    private final String oid;
    private final FragmentActivity activity;

    public PhotoDataBinder(RecyclerViewDataBindAdapter adapter, DetailPhotosModel photos, String tableName,
                           String oid, FragmentActivity activity) {
        super(adapter);
        this.photos = photos;
        this.tableName = tableName;
        this.oid = oid;
        this.activity = activity;
    }

    /** Whether photos are still being fetched, which shows a progress bar under the strip. */
    protected boolean isLoading() {
        // Always false in this class, so the progress bar stays hidden unless a subclass overrides
        // this.
        return false;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_photos, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // Clears the old thumbnails first; without this, each rebind would append a second copy of
        // the strip.
        holder.container.removeAllViews();
        holder.progressBar.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
        // With no model, the strip stays empty and the add button is hidden.
        if (photos == null) {
            holder.addButton.setVisibility(View.GONE);
            return;
        }

        // Copies into a new list, so appending user photos leaves the model's planner list
        // unchanged. Example: 2 planner and 3 user photos give 5 entries, with the planner photos
        // at indexes 0 and 1.
        List<Asset> all = new ArrayList<>(photos.getPlannerCreatedPhotos());
        all.addAll(photos.getUserCreatedPhotos());
        // A new loader on each bind, so it holds only the assets of the current strip. With no
        // activity the loader is null and the thumbnails get no click listener.
        final FullScreenImageLoader loader = activity != null ? new FullScreenImageLoader(activity, tableName, oid) : null;
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        for (Asset asset : all) {
            // An asset without a URL gets no thumbnail and is not added to the full-screen loader.
            if (TextUtils.isEmpty(asset.getAssetUrl())) {
                continue;
            }
            ImageView thumb = (ImageView) inflater.inflate(R.layout.view_detail_photo_thumb, holder.container, false);
            ImageLoader.loadImage(thumb, asset.getAssetUrl());
            // The tag lets the click listener read the tapped asset back from the view.
            thumb.setTag(asset);
            if (loader != null) {
                loader.addAsset(asset);
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loader.show((Asset) v.getTag());
                    }
                });
            }
            holder.container.addView(thumb);
        }

        // Read from the model on each bind; null hides the add button.
        final SessionDetailMainCallback callback = photos.getSessionDetailMainCallback();
        if (callback != null) {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 4: the photo button of the session detail page
                    callback.bottomButtonClicked(4);
                }
            });
        } else {
            holder.addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        View progressBar;
        View addButton;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.view_detail_photos_container);
            progressBar = itemView.findViewById(R.id.view_detail_photos_progressbar);
            addButton = itemView.findViewById(R.id.view_detail_photos_add_button);
        }
    }
}
