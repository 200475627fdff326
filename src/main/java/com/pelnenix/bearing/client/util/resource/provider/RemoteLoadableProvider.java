/*
 * Supplies drawables for loadables that must be fetched over the network by handing each request
 * to the shared ImageRequestManager. canProvideBitmap decides eligibility: a single loadable
 * qualifies when it is not on disk and has a URL, and an array qualifies when each non-null
 * element is either on disk or downloadable itself. The load methods check network availability
 * first. They route single loadables to downloadImage, which can return a placeholder for a view,
 * and arrays to downloadImages, which queues each element without a view. Context and callback are
 * held through weak references and read back as null once cleared.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.IThemeable;

import java.lang.ref.WeakReference;

/**
 * A generalized implementation of an {@code ILoadableProvider} that makes a call to the network for its images.
 */
public class RemoteLoadableProvider implements ILoadableProvider {

    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();

    /**
     * Used by ImageRequestManager to find the async placeholder currently pending on a tracked
     * view. It returns null when the pending drawable is anything else.
     */
    static IAsyncDrawable getPendingDrawable(View v) {
        Drawable curDrawable = ThemeableHelper.getPendingDrawable(v);
        if (curDrawable instanceof IAsyncDrawable) {
            return (IAsyncDrawable) curDrawable;
        }
        return null;
    }

    private final boolean DEBUG = false;
    private WeakReference<Context> _context;
    private WeakReference<IProviderCallback> _callback;
    private WeakReference<ILoadableHandler> _handler;

    public RemoteLoadableProvider(Context context) {
        setContext(context);
    }

    @Override
    public void setCallback(IProviderCallback delegate) {
        this._callback = new WeakReference<IProviderCallback>(delegate);
    }

    IProviderCallback getCallback() {
        return (this._callback != null) ? this._callback.get() : null;
    }

    void setContext(Context context) {
        this._context = new WeakReference<Context>(context);
    }

    Context getContext() {
        return (this._context != null) ? this._context.get() : null;
    }

    @Override
    public void setHandler(ILoadableHandler handler) {
        this._handler = new WeakReference<ILoadableHandler>(handler);
    }

    @Override
    public void onFinish() {
    }

    // ************************************************************************************ //
    // ILoadableProvider
    // ************************************************************************************ //

    @Override
    public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
        // A null loadable can never be provided.
        if (loadable == null) {
            return false;
        } else if (loadable instanceof ArrayLoadable) {
            return canProvideArrayBitmap((ArrayLoadable) loadable, processor);
        }
        // Only downloadable if not on disk yet and it has a url.
        return !loadable.exists() && !StringUtility.isNullOrEmpty(loadable.getAssetUrl());
    }

    /**
     * Null elements are skipped and an empty array yields true. Example: [on disk, null, missing
     * with URL] gives true, while [missing without URL] gives false. The exists check comes first,
     * because canProvideBitmap alone would reject an element already on disk.
     */
    public boolean canProvideArrayBitmap(ArrayLoadable loadable, IDrawableProcessor processor) {
        for (ILoadable l : loadable.getLoadables()) {
            if (l != null) {
                if (!l.exists() && !canProvideBitmap(l, processor)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canLoadViewLater(View loadingView) {
        // Only views that can have a drawable set later qualify.
        return ((loadingView instanceof ImageView) || (loadingView instanceof IThemeable));
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        // Without network nothing is requested and no failure is reported, unlike the view
        // overload. This path always returns null.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (loadable instanceof ArrayLoadable) {
                downloadImages((ArrayLoadable) loadable, processor);
            } else {
                downloadImage(loadable, null, processor);
            }
        }
        return null;
    }

    @Override
    public Drawable load(ILoadable loadable, View loadingView, IDrawableProcessor processor) {
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (loadable instanceof ArrayLoadable) {
                return loadArray((ArrayLoadable) loadable, loadingView, processor);
            }
            // A non-null view of any other type gets no request and a null result.
            if ((loadingView instanceof IThemeable) || (loadingView instanceof ImageView) || (loadingView instanceof VideoView)) {
                return downloadImage(loadable, loadingView, processor);
            } else if (loadingView == null) {
                return load(loadable, processor);
            }
        } else {
            // Offline, the failure is reported to the loadable immediately, so the loadable must
            // be non-null here.
            loadable.didFailLoad(false);
        }
        return null;
    }

    /**
     * The view is ignored; array elements are requested without placeholders, so the result is
     * always null.
     */
    Drawable loadArray(ArrayLoadable loadable, View loadingView, IDrawableProcessor processor) {
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            downloadImages(loadable, processor);
        }
        return null;
    }

    // ************************************************************************************ //
    // Utility methods
    // ************************************************************************************ //

    private Drawable downloadImage(ILoadable loadable, View loadingView, IDrawableProcessor processor) {
        // Every download resets the manager's context to this provider's context, which also
        // reinstalls its UI callback handler.
        ImageRequestManager requestManager = ImageRequestManager.getInstance();
        requestManager.setContext(getContext());
        // This overload requests an inflated bitmap, so the result is applied to the views waiting
        // on the same URL.
        return requestManager.requestImage(loadable, loadingView, processor, getCallback());
    }

    private void downloadImages(ArrayLoadable loadable, IDrawableProcessor processor) {
        // A null or empty array requests nothing. Otherwise each element is queued with no view,
        // so no placeholder is built.
        if (loadable != null && loadable.getLoadables().length != 0) {
            ImageRequestManager requestManager = ImageRequestManager.getInstance();
            requestManager.setContext(getContext());
            ILoadable[] loadables = loadable.getLoadables();
            for (ILoadable l : loadables) {
                requestManager.requestImage(l, null, processor, getCallback());
            }
        }
    }
}
