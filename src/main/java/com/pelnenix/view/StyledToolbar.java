/*
 * Toolbar that takes its background and title colours from the navigation bar colour resources,
 * after inflation and on each theme refresh, except in the layout preview; its themed image is its
 * background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

/**
 * Toolbar in the theme's navigation bar colours.
 */
public class StyledToolbar extends Toolbar implements IThemeable
{
    public StyledToolbar(Context context, AttributeSet attrs)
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
        if (isInEditMode())
        {
            return;
        }
        // Only the background and title colours are set; the subtitle and icons keep their own
        // colours.
        setBackgroundColor(getResources().getColor(R.color.nav_bar_background));
        setTitleTextColor(getResources().getColor(R.color.nav_bar_text));
    }

    @Override
    public void setThemedImage(Drawable image)
    {
        setBackground(image);
    }

    @Override
    public Drawable getThemedImage()
    {
        return getBackground();
    }
}
