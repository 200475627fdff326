package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Builds the drawable shown for one or more decoded images.
 */
public interface IDrawableProcessor
{
    /**
     * For an ArrayLoadable there is one bitmap per slot, in slot order. A slot that is null or
     * failed to decode is null here.
     */
    Drawable process(ILoadable loadableData, Bitmap[] images, Resources res);

    Drawable process(NinePatch[] patches, Resources res);

    /** A placeholder drawable tied to the task that decodes the real image. */
    Drawable getAsyncDrawable(Bitmap[] images, Resources res, WorkerTask<?> task);

    /** A placeholder drawable tied to a pending download. */
    Drawable getAsyncDrawable(Bitmap[] images, Resources res, PendingLoadableState pending);
}
