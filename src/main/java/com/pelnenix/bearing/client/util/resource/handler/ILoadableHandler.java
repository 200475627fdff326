package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Turns a loadable into a drawable through its providers; with a view, a drawable that is not
 * ready yet is put into the view once it is.
 */
public interface ILoadableHandler
{
    /**
     * The view is where a drawable that is not ready yet goes once it is. The other overload has
     * no view.
     */
    Drawable load(ILoadable loadable, View view, IDrawableProcessor processor);

    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    /** True when the loadable is neither bundled nor on disk, so it has to be downloaded. */
    boolean needsFetching(ILoadable loadable);
}
