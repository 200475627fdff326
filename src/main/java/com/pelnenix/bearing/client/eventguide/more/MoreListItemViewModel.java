package com.pelnenix.bearing.client.eventguide.more;

import android.content.Context;
import android.content.ContextWrapper;
import android.databinding.BaseObservable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;

/**
 * One launch item of the event guide as a row (the "more" list, the guide's quick links): its
 * title and themed icon, and a tap that opens it through the screen's access handler, so a page
 * that needs a login or registration asks for it first.
 */
public class MoreListItemViewModel extends BaseObservable {

    private final LaunchItem launchItem;

    private MoreListItemViewModel(LaunchItem launchItem) {
        this.launchItem = launchItem;
    }

    public static MoreListItemViewModel newInstance(LaunchItem launchItem) {
        return new MoreListItemViewModel(launchItem);
    }

    public String getTitle() {
        return launchItem.getDisplayName();
    }

    public String getIconName() {
        return launchItem.getIconName();
    }

    public String getAssetUrl() {
        return launchItem.getAssetUrl();
    }

    public void onClick(View view) {
        // The view's context may be a wrapper, so the activity is looked up first and the handler
        // is the screen's.
        NavigationHelper.navigateToMoreListItem(AccessHandler.get(activity(view.getContext())), launchItem);
    }

    /**
     * The themed icon of the name when the theme has one, else the asset url; tinted when the
     * theme says the icon may be. Without either the item's own loadable shows (the bundled
     * ic_compass when no icon of its name is bundled), as on the launch buttons.
     */
    public static void loadImage(StyledTintableImageView view, String iconName, String assetUrl) {
        // The tint and the fallback are set before loadImage, which runs last.
        view.setTintColorRes(R.color.event_icons_tint);
        // The fallback is looked up under an "ic_" prefix: an icon name of "agenda" looks for
        // "ic_agenda".
        view.setFallbackLoadable(LaunchItem.getLoadable(iconName, "ic_" + iconName, view.getResources()));
        view.setImageSource(new ImageSource.Builder().iconName(iconName).assetUrl(assetUrl).build());
        view.loadImage();
    }

    /** The activity behind a view's context, which may be wrapped (e.g. for a theme). */
    private static Context activity(Context context) {
        // Stops at the first FragmentActivity. If none is reached, the innermost base context is
        // returned, and it may not be an activity.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}
