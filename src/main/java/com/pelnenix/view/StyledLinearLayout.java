/*
 * LinearLayout that hands its style map to StyleManager.loadTheme after inflation and on each
 * theme refresh, but not in the layout preview; its themed image is its background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.view.util.StyleManager;

/**
 * LinearLayout whose background is a theme colour; a highlightable one shows the highlight colour
 * while pressed or selected.
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable
{
    /**
     * Map from StyleConstants keys to resource ids, empty unless a subclass fills it; the same map
     * is passed to StyleManager on every refresh.
     */
    protected SparseArray<Integer> styleValues = new SparseArray<>();
    private boolean highlightable;

    public StyledLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    public boolean getHighlightable()
    {
        return highlightable;
    }

    public void setHighlightable(boolean highlightable)
    {
        this.highlightable = highlightable;
    }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode())
        {
            return;
        }
        StyleManager.loadTheme(this, styleValues);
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
