/*
 * Data-binding view model that exposes a LaunchItem's label, hint, tag, image source, fallback
 * icon and click listener to a StyledLaunchButton. Each getter tolerates a null item, returning
 * empty text or null. The static loadImage sets the fallback loadable before the image source and
 * does nothing when the source is null.
 */
package com.pelnenix.bearing.client.eventguide.controller.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.view.View;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.view.StyledLaunchButton;
import com.pelnenix.view.util.ImageSource;

public class StyledLaunchButtonViewModel extends BaseObservable {

    LaunchItem item;
    /**
     * No notifyChange follows a new listener, so bound views see it only when they read the getter
     * again.
     */
    View.OnClickListener listener;

    public StyledLaunchButtonViewModel(LaunchItem item) {
        this.item = item;
    }

    public String getText() {
        if (item != null)
            return item.getDisplayName();
        return "";
    }

    public String getHint() {
        if (item != null)
            return item.getName();
        return "";
    }

    /**
     * Returns the item itself, or null, as the view tag.
     */
    public Object getTag() {
        return item;
    }

    /**
     * Null when there is no item, which makes loadImage leave the view unchanged.
     */
    public ImageSource getImageSource() {
        if (item != null) {
            ImageSource.Builder builder = new ImageSource.Builder().assetUrl(item.getAssetUrl());
            builder.iconName(item.getIconName());
            return builder.build();
        }
        return null;
    }

    public ILoadable getFallbackLoadable(Context context) {

        // A themed icon's fallback is the item's default icon; without a theme the item's loadable
        // is that default (the bundled ic_compass when no icon of its name is bundled).
        if (item != null) {
            ILoadable loadable = item.getLoadable(context.getResources());
            // Unwraps a PendingLoadable to its fallback when one exists; any other loadable, or a
            // PendingLoadable with no fallback, is returned as is.
            if (loadable instanceof PendingLoadable && ((PendingLoadable) loadable).getFallback() != null) {
                return ((PendingLoadable) loadable).getFallback();
            }
            return loadable;
        }
        return null;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getOnClickListener() {
        return listener;
    }

    public static void loadImage(StyledLaunchButton view, ImageSource imageSource, ILoadable item) {
        // A null source returns before the fallback is set, so the view keeps whatever it showed
        // before.
        if (imageSource == null) {
            return;
        }
        // The fallback is set first, so it is already in place when setImageSource runs.
        view.setFallbackLoadable(item);
        view.setImageSource(imageSource);
    }
}
