package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.DetailPhotosModel;

/**
 * The photo row of a session, whose users' photos are fetched from the server after the page is
 * shown: it shows progress while they load and takes the photos again when they arrive.
 */
public class SessionPhotoDataBinder extends PhotoDataBinder {

    private boolean loading;

    public SessionPhotoDataBinder(RecyclerViewDataBindAdapter adapter, DetailPhotosModel photos, String tableName,
                                  String oid, FragmentActivity activity) {
        super(adapter, photos, tableName, oid, activity);
    }

    /**
     * Each call rebinds the row, so the progress indicator shows or hides at once.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyBinderDataSetChanged();
    }

    /**
     * Replaces the inherited photos and rebinds the row; the loading flag is left as it is, so
     * callers also call setLoading(false) to hide the progress.
     */
    public void setPhotos(DetailPhotosModel photos) {
        this.photos = photos;
        notifyBinderDataSetChanged();
    }

    @Override
    protected boolean isLoading() {
        return loading;
    }
}
