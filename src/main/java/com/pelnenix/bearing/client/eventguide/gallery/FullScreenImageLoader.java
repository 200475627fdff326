package com.pelnenix.bearing.client.eventguide.gallery;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.Asset;

import java.util.ArrayList;

/**
 * Shows the photos of one entity full screen: the gallery adds every photo it lists, and a tapped
 * photo opens over the screen, from where the user can swipe through the others.
 */
public class FullScreenImageLoader {
    private final FragmentActivity activity;
    private final String tableName;
    private final String oid;
    private final ArrayList<Asset> assets = new ArrayList<>();

    public FullScreenImageLoader(FragmentActivity activity, String tableName, String oid) {
        this.activity = activity;
        this.tableName = tableName;
        this.oid = oid;
    }

    public void addAsset(Asset asset) {
        assets.add(asset);
    }

    /** Opens the photo full screen (logging the view); Back closes it. */
    public void show(Asset asset) {
        // A null or finishing activity opens nothing and logs nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int position = assets.indexOf(asset);
        ArrayList<Asset> shown = assets;
        // A photo that was never added is shown alone, as a one-page pager.
        if (position < 0) {
            shown = new ArrayList<>();
            shown.add(asset);
            position = 0;
        }

        // The view is logged before the screen opens.
        AnalyticsEngine.logEventPhotoViewed(tableName, oid, asset.getOid());

        // The photo is added over android.R.id.content, on top of the current screen. The back
        // stack entry lets Back remove it.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FullScreenImageFragment.newInstance(shown, position), "full_screen_image")
                .addToBackStack(null)
                .commit();
    }
}
