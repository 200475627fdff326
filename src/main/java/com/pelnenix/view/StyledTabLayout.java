/*
 * Themes a TabLayout's background, tab text colors and selection indicator from styled attributes.
 * The constructor maps attributes to style keys with StyleManager.initializeStyle and applies them
 * at once through refreshThemeValues. That method colors only the parts whose keys are present.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTabLayout extends TabLayout implements IThemeable
{
	protected SparseArray<Integer> styleValues;
	
	public StyledTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// In the layout editor styleValues stays null, which refreshThemeValues treats as nothing
		// to apply.
		if (isInEditMode())
		{
			return;
		}
		SparseArray<Integer> keys = new SparseArray<>();
		keys.put(0, StyleConstants.BACKGROUND);
		keys.put(1, StyleConstants.TEXT_COLOR);
		keys.put(2, StyleConstants.TAB_INDICATOR_COLOR);
		
		styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs,
				R.styleable.StyledTabLayout), this, keys);
		refreshThemeValues();
	}
	
	@Override
	public void refreshThemeValues()
	{
		if (isInEditMode())
		{
			return;
		}
		
		if(styleValues == null)
			return;
		
		if (styleValues.get(StyleConstants.BACKGROUND) != null)
		{
			this.setBackgroundColor(getResources()
					.getColor(styleValues.get(StyleConstants.BACKGROUND)));
		}

		if (styleValues.get(StyleConstants.TEXT_COLOR) != null)
		{
			int textColor = getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
			// The selected tab uses the themed color, and unselected tabs use the value
			// RGBColor.adjustAlpha returns for that color with factor 0.7.
			int unselectedTextColor = RGBColor.adjustAlpha(textColor, 0.7f);
			setTabTextColors(unselectedTextColor, textColor);
		}
		
		if(styleValues.get(StyleConstants.TAB_INDICATOR_COLOR) != null)
		{
			setSelectedTabIndicatorColor(getResources().getColor(styleValues.get(StyleConstants.TAB_INDICATOR_COLOR)));
		}
	}

	@Override
	public void setThemedImage(Drawable image)
	{

	}

	@Override
	public Drawable getThemedImage()
	{
		return null;
	}
}
