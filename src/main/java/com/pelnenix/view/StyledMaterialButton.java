/*
 * Button whose background tint is the app button colour and whose start icon can be tinted with a
 * chosen colour resource. Each refresh, each icon change and each call to setStyledDrawableStart
 * reapplies the start-icon tint, so a replaced icon is recoloured too.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.R;

/**
 * Button filled with the theme's button colour; its start icon can be tinted with a theme colour.
 */
public class StyledMaterialButton extends Button implements IThemeable
{
    /**
     * Zero means no start-icon tint has been chosen.
     */
    private int drawableStartColorRes;

    public StyledMaterialButton(Context context)
    {
        super(context);
    }

    public StyledMaterialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    public void setSupportBackgroundTintList(ColorStateList tint)
    {
        setBackgroundTintList(tint);
    }

    /** Tints the start (left) icon with the colour resource, now and on each refresh. */
    public void setStyledDrawableStart(int colorRes)
    {
        drawableStartColorRes = colorRes;
        tintDrawableStart();
    }

    private void tintDrawableStart()
    {
        // Index 0 of the relative compound drawables is the start side: left in left-to-right
        // layouts and right in right-to-left ones.
        Drawable start = getCompoundDrawablesRelative()[0];
        if (start != null && drawableStartColorRes != 0)
        {
            // Mutating keeps the filter on this button's copy rather than on every user of the
            // same drawable; SRC_IN fills the icon's shape with the colour.
            start.mutate().setColorFilter(getResources().getColor(drawableStartColorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode())
        {
            return;
        }
        setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
        tintDrawableStart();
    }

    @Override
    public void setThemedImage(Drawable image)
    {
        setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);
        tintDrawableStart();
    }

    @Override
    public Drawable getThemedImage()
    {
        return getCompoundDrawablesRelative()[0];
    }
}
