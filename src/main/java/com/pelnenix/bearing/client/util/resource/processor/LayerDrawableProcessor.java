/*
 * Converts each input with the helpers inherited from SingleDrawableProcessor and stacks the
 * results into one LayerDrawable. The bitmap and nine-patch versions differ only in their input
 * type.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks the images in order, the first at the back (e.g. a rating bar's background under its
 * progress); missing images are left out.
 */
public class LayerDrawableProcessor extends SingleDrawableProcessor
{
    @Override
    public Drawable process(ILoadable loadableData, Bitmap[] images, Resources res)
    {
        List<Drawable> layers = new ArrayList<>();
        for (Bitmap image : images)
        {
            Drawable layer = bitmapToDrawable(loadableData, image, res);
            // A null result from the helper is dropped, and later layers move down: if the middle
            // image of three yields null, the result has two layers.
            if (layer != null) layers.add(layer);
        }
        // With no usable layer, the result is null rather than an empty LayerDrawable, so callers
        // must handle null.
        return layers.isEmpty() ? null : new LayerDrawable(layers.toArray(new Drawable[0]));
    }

    @Override
    public Drawable process(NinePatch[] patches, Resources res)
    {
        List<Drawable> layers = new ArrayList<>();
        for (NinePatch patch : patches)
        {
            Drawable layer = patchToDrawable(patch, res);
            if (layer != null) layers.add(layer);
        }
        return layers.isEmpty() ? null : new LayerDrawable(layers.toArray(new Drawable[0]));
    }
}
