package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.glide.TintableTarget;
import com.pelnenix.view.util.ImageSource;

/**
 * ImageView that loads its image from an ImageSource through ImageLoader and tints it when the
 * source allows it.
 */
public class StyledTintableImageView extends ImageView implements IThemeable {

    public StyledTintableImageView(Context context) {
        super(context);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ImageSource imageSource;
    ImageLoader.Options options;
    ILoadable fallbackLoadable;
    /**
     * Defaults to 0 until setTintColorRes is called; it is passed to TintableTarget as is.
     */
    int tintColorRes;

    /**
     * Sets the source for the image
     * @param imageSource the asset to load, including whether it is tintable
     */
    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void setImageOptions(ImageLoader.Options options) {
        this.options = options;
    }

    /** Shown when the source has no url: a bundled loadable (the item's default icon). */
    public void setFallbackLoadable(ILoadable fallbackLoadable) {
        this.fallbackLoadable = fallbackLoadable;
    }

    /**
     * Calls the image loader
     */
    public void loadImage() {
        // Nothing happens until a source is set; the current image stays.
        if (imageSource == null) {
            return;
        }
        if (options == null) {
            // The default options are kept in the field, so later loads reuse them.
            options = new ImageLoader.Options() {{
                fitCenter = true;
                crossFade = true;
            }};
        }
        String url = imageSource.getAssetUrl();
        // An empty URL shows the fallback, or clears the image rather than leaving a stale one.
        if (TextUtils.isEmpty(url)) {
            if (!ImageLoader.loadImageFromAssetsFolder(this, fallbackLoadable)) {
                setImageDrawable(null);
            }
            return;
        }
        ImageLoader.loadImage(new TintableTarget(this, imageSource.isTintable(), tintColorRes), url, options);
    }

    public void setTintColorRes(int colorRes) {
        tintColorRes = colorRes;
    }

    @Override
    public void refreshThemeValues() {
        // A theme refresh reloads the image, so the tint is taken from the current tintColorRes.
        loadImage();
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
