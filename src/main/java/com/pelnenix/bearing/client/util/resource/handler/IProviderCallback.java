package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Asked by a provider for the image to show while a loadable is still being fetched.
 */
public interface IProviderCallback
{
    /**
     * It gets the loadable that was asked for, so the placeholder can suit it.
     */
    Bitmap getDefaultBitmap(Context context, ILoadable originalLoadable);
}
