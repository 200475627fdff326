package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources that answer with the event theme's images and colours, falling back to the app's
 * own resources (ResourceProxy).
 */
public interface IThemedResources
{
    ILoadable getLoadable(int key);

    Drawable getDrawable(int key, View view);

    Drawable getDrawable(ILoadable loadable, View view);

    /**
     * Several loadables drawn as one by the processor, as with ArrayLoadable.
     */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);

    int getColor(String key);
}
