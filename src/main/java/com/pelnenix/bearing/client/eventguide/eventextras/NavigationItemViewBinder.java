/*
 * Extends the JSON row binder with an optional badge text view and with tinting of item icons.
 * bindViewHolder creates the subclass holder, which is what makes the cast in loadView hold. Icons
 * are tinted only for items without a "launch_item" key.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Implementation of {@link JSONViewBinder} to support badge functionality in the {@link Menu}.
 */
public class NavigationItemViewBinder extends JSONViewBinder {
    private ColorSetter colorSetter;
    /**
     * Adds the badge view to the base holder; it stays null when the row layout lacks that view.
     */
    private static class NavigationItemViewHolder extends ViewHolder {
        TextView badgeView;
    }

    NavigationItemViewBinder(int layoutId, String[] bindings, int[] viewIds, ImageBinder imageBinder)
            throws RuntimeException {
        super(layoutId, bindings, viewIds, imageBinder);
    }

    private void setBadgeViewText(NavigationItemViewHolder holder, String badgeText) {
        // An empty badge is hidden with GONE so it takes no room in the row.
        if (TextUtils.isEmpty(badgeText)) {
            holder.badgeView.setVisibility(View.GONE);
        } else {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setText(badgeText);
        }        
    }

    @Override
    public void loadView(ViewHolder holder, JSONObject data) {
        // Null holder or data leaves the row unchanged.
        if (holder == null || data == null) return;
        
        super.loadView(holder, data);
        NavigationItemViewHolder navHolder = (NavigationItemViewHolder)holder;
        // Rows whose layout has no badge view skip badge handling.
        if (navHolder.badgeView == null) return;

        // optString yields an empty string when the key is absent, which hides the badge.
        String badgeText = data.optString("badge_text");
        setBadgeViewText(navHolder, badgeText);
    }

    @Override
    protected ViewHolder bindViewHolder(View view) {
        // Passing the subclass holder to the base class gives the holder the badge field that
        // loadView needs.
        ViewHolder result = super.bindViewHolder(view, new NavigationItemViewHolder());
        ((NavigationItemViewHolder)result).badgeView = (TextView)view.findViewById(R.id.list_item_badge);
        return result;
    }


    @Override
    protected void loadThumbnail(final LoadableImageView thumbnail, final JSONObject data) {
        ILoadable loadable = getLoadable(data);
        // Only items without "launch_item" are tinted, using white when no color setter has been
        // given.
        if (loadable != null && isMyItem(data)) {
            int tintColor = colorSetter != null ? colorSetter.getIconLabelColor() : Color.WHITE;
            loadable.setThemedTintColor(tintColor);
        }
        // INVISIBLE rather than GONE keeps the icon's space when there is no loadable or the load
        // fails.
        thumbnail.setVisibility(loadable != null && thumbnail.load(loadable) ? View.VISIBLE : View.INVISIBLE);
    }
    
    private boolean isMyItem(JSONObject data) {
        return !data.has("launch_item");
    }

    void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }
}
