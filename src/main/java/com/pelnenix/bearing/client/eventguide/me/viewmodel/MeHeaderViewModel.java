/*
 * Supplies the profile header's text and icon for data binding. A user counts as signed in only
 * when a user was given and the authentication check passes; otherwise a not-logged-in string and
 * a null icon URL are returned, and the binding adapter turns that null into a placeholder image.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.databinding.BindingAdapter;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.RoundedLoadableImageView;

public class MeHeaderViewModel extends BaseObservable {
    private User user;

    public MeHeaderViewModel(User user) {
        this.user = user;
    }

    public boolean isUserAuthenticated() {
        return user != null && AuthenticationHelper.isAuthenticated();
    }

    public String getDisplayText(Context context) {
        if (isUserAuthenticated()) {
            return user.displayName();
        } else {
            return context.getResources().getString(R.string.me_header_not_logged_in);
        }
    }

    public String getUserIconUrl() {
        // Null when signed out, so loadIcon takes its fallback branch instead of loading a remote
        // image.
        return isUserAuthenticated() ? user.getUserIconUrl() : null;
    }

    @BindingAdapter(value = {"bind:loadIconUrl"})
    public static void loadIcon(RoundedLoadableImageView view, String iconUrl) {
        if (!TextUtils.isEmpty(iconUrl)) {
            view.setBorderWidth(view.getResources().getDimensionPixelSize(R.dimen.me_header_icon_border));

            ImageLoader.loadImage(view, iconUrl);
        } else {
            // A null or empty URL removes the border that the other branch sets and shows the
            // logged-out drawable, so a recycled view does not keep an earlier border.
            view.setBorderWidth(0);
            view.setImageResource(R.drawable.user_logged_out);
        }
    }
}
