/*
 * View whose background is applied by StyleManager.refreshBackgroundForView from a style map
 * preset to the section header base colour. This happens after inflation and on each theme
 * refresh, except in the layout preview.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A plain view (e.g. a divider) filled with the theme's section colour.
 */
public class StyledView extends View implements IThemeable
{
    protected SparseArray<Integer> styleValues = new SparseArray<>();

    public StyledView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Presetting the colour in the constructor means the map already holds the background key
        // when onFinishInflate first refreshes; a subclass can replace it through the protected
        // map.
        styleValues.put(StyleConstants.BACKGROUND, R.color.list_section_header_base);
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
        StyleManager.refreshBackgroundForView(this, styleValues);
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
