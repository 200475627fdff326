/*
 * Turns decoded bitmaps or nine-patches into drawables, using only the first element of each
 * array, so an empty array throws ArrayIndexOutOfBoundsException. A bitmap carrying a nine-patch
 * chunk becomes a NinePatchDrawable and any other bitmap a BitmapDrawable, and either is tinted
 * when the loadable says it is tintable. The async variants wrap the first bitmap in an
 * AsyncDrawable tied to a worker task or a pending state.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.AsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;

public class SingleDrawableProcessor implements IDrawableProcessor
{

    @Override
    public Drawable process(ILoadable loadableData, Bitmap[] images, Resources res)
    {
        return bitmapToDrawable(loadableData, images[0], res);
    }
    @Override
    public Drawable process(NinePatch[] patches, Resources res) {
        return patchToDrawable(patches[0], res);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] images, Resources res, WorkerTask<?> task) {
        return new AsyncDrawable(res, images[0], task);
    }

    @Override
    public Drawable getAsyncDrawable(Bitmap[] images, Resources res, PendingLoadableState pending) {
        return new AsyncDrawable(res, images[0], pending);
    }

    Drawable bitmapToDrawable(ILoadable originalLoadable, Bitmap image, Resources res)
    {   
        // A null bitmap gives a null drawable, which StateListDrawableProcessor uses to detect a
        // missing selected image.
        if (image == null) return null;
        
        Drawable result;
        byte[] chunk = image.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk))
        {
            // The empty Rect supplies zero padding for the drawable.
            result = new NinePatchDrawable(res, image, chunk, new Rect(), null);
        }
        else
        {
            result = new BitmapDrawable(res, image);
        }
        
        //Tint this image if we need to according to the original loadable description
        if (originalLoadable != null && originalLoadable.isTintable())
        {
            DrawableTintingUtil.tintDrawable(originalLoadable, result);
        }   
                
        return result;
    }


    Drawable patchToDrawable(NinePatch patch, Resources resources)
    {
        // Nine-patch input is never tinted, since no loadable reaches this path.
        if (patch == null) return null;
        return new NinePatchDrawable(resources, patch);
    }
}
