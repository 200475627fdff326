/*
 * Image view that shows an ILoadable either directly through load or through an ILoadableHandler
 * during theme refreshes. load picks the source by type: an Android drawable resource set
 * synchronously and tinted, a bundled image from the assets folder, or a remote image fetched into
 * a Glide target. The loadable field is the current request, and the target checks it before
 * applying a late result, while activeLoadable records what the handler path last showed. The
 * handler is held by a SoftReference, so once it is collected every theme refresh does nothing.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.SoftReference;

public class LoadableImageView extends ImageView implements IThemeable  {

    private final static String TAG = "LoadableImageView";

    /**
     * Loadable most recently requested through load or setLoadable; it may be null.
     */
    ILoadable loadable;

    /**
     * Loadable last handed to the handler path, checked when deciding whether a reload is needed.
     */
    ILoadable activeLoadable;

    SoftReference<ILoadableHandler> handler;

    public LoadableImageView(Context context) {
        this(context, null);
    }

    public LoadableImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean load(ILoadable in) {
        // The value is stored before branching so that tintDrawable and a new LoadableImageTarget
        // read it. A null input also clears it, which makes any pending remote result be dropped.
        loadable = in;
        Drawable returnDrawable = null;

        if(in != null) {
            if (in instanceof ResLoadable) {
                try {
                    returnDrawable = getResources().getDrawable( in.getId() );
                    tintDrawable(returnDrawable);
                    this.setImageDrawable(returnDrawable);
                    return true;
                } catch (Resources.NotFoundException e) {
                    CCLogger.warn(TAG, "load", "Unable to load resource for loadable = " + in);
                    return false;
                }

            } else if (in.isBundled()) {
                return com.pelnenix.bearing.client.util.ImageLoader.loadImageFromAssetsFolder(this, in);
            } else {
                // The target is created after loadable is set, so it captures this request as the
                // one it belongs to.
                return com.pelnenix.bearing.client.util.ImageLoader.loadImage(new LoadableImageTarget(), in, new com.pelnenix.bearing.client.util.ImageLoader.Options() {{
                    fitCenter = true;
                }});
            }
        }

        return false;
    }

    private void tintDrawable(Drawable d) {
        // Multiplies each pixel by the loadable's themed tint colour; loadable must already be
        // set, as load does.
        if (loadable.isTinted()) {
            d.setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setLoadable(ILoadable in){
        loadable = in;
        // activeLoadable is cleared and the refresh is forced, so the handler path does not
        // compare against the previous loadable or the drawable on screen.
        activeLoadable = null;
        refreshThemeValues(true);
    }

    public ILoadable getLoadable() {
        return this.loadable;
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = new SoftReference<ILoadableHandler>(handler);
    }

    public ILoadableHandler getBitmapHandler() {
        return handler != null ? handler.get() : null;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("{");
        string.append("loadable=").append(getLoadable() != null ? getLoadable().toString() : "null");
        string.append("}");
        return super.toString() + string.toString();
    }

    public void refreshThemeValues(boolean force) {
        if (getBitmapHandler() == null){
            return;
        }

        if (getBitmapHandler() instanceof ListBitmapHandler) {
            ListBitmapHandler handler = (ListBitmapHandler)getBitmapHandler();
            // A paused list handler shows its default image instead of the real loadable.
            ILoadable nextLoadable = handler.isPaused() ? handler.getDefault() : loadable;

            if(BitmapHandler.shouldReloadImage(force ? null : getDrawable(), activeLoadable)){
                setImageDrawable(getBitmapHandler().load(nextLoadable, this , null));
            }

            // This is recorded even when no reload happened, so the next check compares against
            // what was last requested.
            activeLoadable = nextLoadable;
        } else {
            // Other handler types reload on every refresh.
            activeLoadable = loadable;
            setImageDrawable(getBitmapHandler().load(loadable, this , null));
        }
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    @Override
    public void setThemedImage(Drawable image) {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    private class LoadableImageTarget extends SimpleTarget<Drawable> {

        // The loadable this request was started for.
        private final ILoadable requested = LoadableImageView.this.loadable;

        @Override
        public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
            // Results for a loadable the view no longer shows are dropped.
            if (requested != LoadableImageView.this.loadable) {
                return;
            }
            Drawable drawable = DrawableTintingUtil.tintDrawable(requested, resource);
            LoadableImageView.this.setImageDrawable(drawable);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (requested != LoadableImageView.this.loadable) {
                return;
            }
            // A fallback is tried only when the loader supplied no error drawable and the current
            // loadable is a PendingLoadable with a fallback. The fallback loads from assets
            // without replacing the loadable field.
            if (errorDrawable == null && LoadableImageView.this.loadable instanceof PendingLoadable) {
                ILoadable fallbackLoadable = ((PendingLoadable) LoadableImageView.this.loadable).getFallback();
                if (fallbackLoadable != null) {
                    ImageLoader.loadImageFromAssetsFolder(LoadableImageView.this, fallbackLoadable);
                    return;
                }
            }
            // Otherwise the base target handles the failure.
            super.onLoadFailed(errorDrawable);
        }
    }
}
