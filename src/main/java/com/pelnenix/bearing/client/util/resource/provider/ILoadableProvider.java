package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One source of images for a BitmapHandler (local files and resources, or the network).
 */
public interface ILoadableProvider
{
    void setCallback(IProviderCallback callback);

    void setHandler(ILoadableHandler handler);

    /** The handler is closing. */
    void onFinish();

    /**
     * LocalLoadableProvider answers yes only for a non-null loadable that exists already.
     */
    boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor);

    /** Whether this provider can fill the view later, when its image is ready. */
    boolean canLoadViewLater(View loadingView);

    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    /**
     * A provider that cannot fill a view later says so through canLoadViewLater.
     */
    Drawable load(ILoadable loadable, View loadingView, IDrawableProcessor processor);
}
