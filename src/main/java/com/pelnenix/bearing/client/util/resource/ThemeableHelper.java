/*
 * Reads and writes the image shown by a view. A view implementing IThemeable is checked first and
 * uses its themed image; a plain ImageView uses its drawable. Any other view reads as null, and a
 * write to it does nothing.
 */
package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.view.IThemeable;

public abstract class ThemeableHelper
{
    public static Drawable getPendingDrawable(View v)
    {
        Drawable pendingDrawable = null;

        if (v instanceof IThemeable)
        {
            pendingDrawable = ((IThemeable) v).getThemedImage();
        }
        else if (v instanceof ImageView)
        {
            pendingDrawable = ((ImageView) v).getDrawable();
        }

        return pendingDrawable;
    }

    public static void setPendingDrawable(final View v, final Drawable pendingDrawable)
    {
        // Posting runs the change later on the view's UI thread, so callers on other threads may
        // use this method. The image is not yet set when the method returns.
        v.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (v instanceof IThemeable)
                {
                    ((IThemeable) v).setThemedImage(pendingDrawable);
                }
                else if (v instanceof ImageView)
                {
                    ((ImageView) v).setImageDrawable(pendingDrawable);

                    // An animated drawable is made to loop and then started, so it plays as soon
                    // as it is shown.
                    if (pendingDrawable instanceof AnimationDrawable)
                    {
                        ((AnimationDrawable) pendingDrawable).setOneShot(false);
                        ((AnimationDrawable) pendingDrawable).run();
                    }
                }
            }
        });
    }
}
