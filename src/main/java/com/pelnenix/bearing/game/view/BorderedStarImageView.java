/*
 * Shows a star icon that suits the themed background: after the parent reloads its style values, a
 * white background gets the plain star and any other background gets the bordered star.
 */
package com.pelnenix.bearing.game.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.util.StyleConstants;

public class BorderedStarImageView extends StyledImageView
{

    public BorderedStarImageView(Context context)
    {
        super(context);
    }

    public BorderedStarImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BorderedStarImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void refreshThemeValues()
    {
        super.refreshThemeValues();
        // Only acts when the style values hold a background entry; otherwise the image already set
        // is kept.
        if(styleValues.get(StyleConstants.BACKGROUND) != null)
        {
            setImageResource(RGBColor.matches(Color.WHITE, getContext().getResources().getColor(styleValues.get(StyleConstants.BACKGROUND))) ? R.drawable.icon_star : R.drawable.icon_star_bordered);
        }
    }
}
