/*
 * Builds button drawables that switch between a normal and a selected image: the first array
 * element is the normal state and the second, if present, the selected one. When no usable second
 * image exists, the selected state is the first image layered over a default highlight shape from
 * resources. The states go into a StateListDrawable whose selected, pressed and checked states
 * share the selected drawable and whose remaining states use the normal one. The async methods are
 * inherited and show only the first bitmap.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

public class StateListDrawableProcessor extends SingleDrawableProcessor
{

    final int _defaultBackgroundResource;

/*
***********************************************************************************************************************
* Constructors
***********************************************************************************************************************
*/
    public StateListDrawableProcessor()
    {
        super();
        _defaultBackgroundResource = R.drawable.default_bkg_highlight_shape;
    }


/*
***********************************************************************************************************************
* Inherited Methods
***********************************************************************************************************************
*/
    @Override
    public Drawable process(ILoadable loadableData, Bitmap[] images, Resources res)
    {
        Drawable normal = bitmapToDrawable(loadableData, images[0], res);
        Drawable selected = null;

        if (images.length > 1)
        {
            selected = bitmapToDrawable(loadableData, images[1], res);
        }

        if (selected == null)
        {
            // Reached both for a one-element array and for a null second bitmap; the icon in this
            // default layer is built without tinting, even when the normal drawable was tinted.
            selected = getDefaultSelectedState(images[0], res);
        }

        return makeButtonStates(selected, normal);
    }

    @Override
    public Drawable process(NinePatch[] patches, Resources res) {
        Drawable normal = patchToDrawable(patches[0], res);
        Drawable selected = null;

        if (patches.length > 1)
        {
            selected = patchToDrawable(patches[1], res);
        }

        if (selected == null)
        {
            selected = getDefaultSelectedState(patches[0], res);
        }

        return makeButtonStates(selected, normal);
    }


/*
***********************************************************************************************************************
* Pseudo-Private Methods
***********************************************************************************************************************
*/
    StateListDrawable makeButtonStates(Drawable selected, Drawable normal)
    {
        // Only reachable with two nulls from direct callers; process always passes a non-null
        // LayerDrawable as selected.
        if(selected == null && normal == null)
        {
            return null;
        }

        StateListDrawable sld = new StateListDrawable();
        if(selected != null)
        {
            sld.addState(new int[]{android.R.attr.state_selected}, selected);
            sld.addState(new int[]{android.R.attr.state_pressed}, selected);
            sld.addState(new int[]{android.R.attr.state_checked}, selected);
        }
        if(normal != null)
        {
            // Added last because StateListDrawable takes the first entry whose state set matches,
            // and an empty set matches every state; added first it would hide the selected
            // entries.
            sld.addState(new int[]{}, normal);
        }
        return sld;
    }


    Drawable getDefaultSelectedState(Bitmap normal, Resources res)
    {
        Drawable fill = res.getDrawable(_defaultBackgroundResource);
        Drawable icon = new BitmapDrawable(res, normal);

        // Layer order puts the highlight fill underneath and the icon on top.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{fill, icon});

        return drawable;
    }

    Drawable getDefaultSelectedState(NinePatch normal, Resources res)
    {
        Drawable fill = res.getDrawable(_defaultBackgroundResource);
        Drawable icon = new NinePatchDrawable(res, normal);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{fill, icon});

        return drawable;
    }
}
