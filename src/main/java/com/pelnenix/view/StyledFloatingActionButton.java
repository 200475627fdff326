/*
 * Floating action button that sets its background tint to the app button colour from its
 * resources, after inflation and on each theme refresh; its themed image is its icon drawable.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

/**
 * Floating action button in the theme's button colour.
 */
public class StyledFloatingActionButton extends FloatingActionButton implements IThemeable
{
    public StyledFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues()
    {
        // In the layout preview the colour lookup is skipped and the button keeps its inflated
        // look.
        if (isInEditMode())
        {
            return;
        }
        setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
    }

    @Override
    public void setThemedImage(Drawable image)
    {
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage()
    {
        return getDrawable();
    }
}
