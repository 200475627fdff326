/*
 * Adapts one MeListItem for data binding. The getters pass through the item's title, icon and
 * badge. The two static adapters draw an icon resource and a badge count, and a click hands the
 * item's URL to the navigation helper.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.databinding.BaseObservable;
import android.databinding.BindingAdapter;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.view.StyledImageView;

public class MeListItemViewModel extends BaseObservable {
    private MeListItem item;

    /**
     * The item is assigned here after construction, and every getter reads from it.
     */
    public static MeListItemViewModel newInstance(MeListItem item) {
        MeListItemViewModel model = new MeListItemViewModel();
        model.item = item;

        return model;
    }

    public String getTitle() {
        return item.getTitle();
    }

    public int getIcon() {
        return item.getIcon();
    }

    public int getBadgeCount() {
        return item.getBadgeCount();
    }

    public boolean isBadged() {
        return item.isBadged();
    }

    @BindingAdapter(value = {"bind:loadImage"})
    public static void loadImage(StyledImageView view, int resource) {
        // The drawable is tinted with the section header color and then refreshed, so the tint
        // takes effect on the image just set.
        view.setThemedImage(view.getContext().getDrawable(resource));
        view.setTint(R.color.list_section_header_base);
        view.refreshThemeValues();
    }

    @BindingAdapter(value = {"bind:loadBadge"})
    public static void loadBadge(TextView view, int badgeCount) {
        // Zero or negative counts hide the badge completely. Counts above 99 are capped, so 42
        // shows "42" and 150 shows "99+".
        if (badgeCount <= 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);

            view.setText(badgeCount <= 99 ? Integer.toString(badgeCount) : "99+");
        }
    }

    public void onClick(View view) {
        // The access handler is resolved from the clicked view's context, so the view must still
        // be attached to a usable context when it is clicked.
        NavigationHelper.navigateToProfileListItem(AccessHandler.get(view.getContext()), item.getNxUrl());
    }
}
