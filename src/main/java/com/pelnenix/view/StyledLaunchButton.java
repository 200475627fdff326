/*
 * Text button whose top compound drawable is an icon loaded through ImageLoader from the image
 * source's asset URL, or from the fallback loadable when there is no URL or that load fails. Each
 * load goes through an IconTarget, which may tint the drawable and then sets it above the label.
 * setImageSource starts a load at once, so the fallback should be set before it to be used on the
 * first pass.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.ImageSource;

/**
 * A launch area button: its label under its icon. The icon is the image source's themed or plain
 * asset, tinted with the theme's icon colour when the theme marks it tintable; without one, or
 * when it cannot load, the fallback loadable (a bundled resource or asset) is shown.
 */
public class StyledLaunchButton extends TextView implements IThemeable
{
    private ILoadable fallbackLoadable;
    private ImageSource imageSource;

    public StyledLaunchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setFallbackLoadable(ILoadable fallbackLoadable)
    {
        this.fallbackLoadable = fallbackLoadable;
    }

    public void setImageSource(ImageSource imageSource)
    {
        this.imageSource = imageSource;
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode())
        {
            return;
        }
        String url = imageSource != null ? imageSource.getAssetUrl() : null;
        // A null source or an empty URL goes straight to the fallback, with no load attempted.
        if (TextUtils.isEmpty(url))
        {
            showFallback();
            return;
        }
        // Only the primary load falls back on failure; fallback loads pass false, so a failing
        // fallback does not start itself again.
        ImageLoader.loadImage(new IconTarget(imageSource.isTintable(), true), url);
    }

    private void showFallback()
    {
        if (fallbackLoadable == null)
        {
            return;
        }
        // A nonzero id is taken as a drawable resource and wins over the asset path; an id with no
        // such resource leaves the current icon unchanged.
        if (fallbackLoadable.getId() != 0)
        {
            try
            {
                setThemedImage(getResources().getDrawable(fallbackLoadable.getId()));
            }
            catch (android.content.res.Resources.NotFoundException ignored)
            {
                // no bundled image for this id
            }
        }
        else if (fallbackLoadable.isBundled() && !TextUtils.isEmpty(fallbackLoadable.getAssetPath()))
        {
            // Bundled assets are read through the standard file URL for the app's asset folder.
            ImageLoader.loadImage(new IconTarget(fallbackLoadable.isTintable(), false),
                    "file:///android_asset/" + fallbackLoadable.getAssetPath());
        }
    }

    /** Puts a loaded icon above the label, tinted if it is tintable. */
    private class IconTarget extends BaseTarget<Drawable>
    {
        private final boolean tintable;
        private final boolean fallBackOnFailure;

        IconTarget(boolean tintable, boolean fallBackOnFailure)
        {
            this.tintable = tintable;
            this.fallBackOnFailure = fallBackOnFailure;
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable)
        {
            if (fallBackOnFailure)
            {
                showFallback();
            }
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
        {
            if (tintable)
            {
                // Mutating first gives this drawable its own state, so the tint does not change
                // other users of the same cached image.
                resource = resource.mutate();
                // Middle gray in the icon is mapped to the event icon colour read from this view's
                // resources.
                DrawableTintingUtil.tintDrawable(resource, DrawableTintingUtil.MIDDLE_GRAY,
                        getResources().getColor(R.color.event_icons_tint));
            }
            setThemedImage(resource);
        }
    }

    @Override
    public void setThemedImage(Drawable image)
    {
        setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
    }

    @Override
    public Drawable getThemedImage()
    {
        // Index 1 of the compound drawables is the top one, where setThemedImage puts the icon.
        return getCompoundDrawables()[1];
    }
}
