/*
 * Themes a TextView's background, text color, link color and compound drawables from styled
 * attributes. The constructor turns the attributes into styleValues through
 * StyleManager.initializeStyle and skips this in the layout editor. onFinishInflate then applies
 * them with refreshThemeValues, which also serves later theme changes. Each color step runs only
 * when its key is present.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTextView extends TextView implements IThemeable
{
	protected SparseArray<Integer> styleValues;
	
	public StyledTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (isInEditMode())
		{
			return;
		}
		
		// Pairs attribute indices with the style keys under which StyleManager stores results: 0
		// background, 6 text color, 5 link color, and 1 to 4 the four compound drawables.
		SparseArray<Integer> keys = new SparseArray<>();
		keys.put(0, StyleConstants.BACKGROUND);
		keys.put(6, StyleConstants.TEXT_COLOR);
		keys.put(5, StyleConstants.LINK_COLOR);
		keys.put(2, StyleConstants.DRAWABLE_LEFT);
		keys.put(4, StyleConstants.DRAWABLE_TOP);
		keys.put(3, StyleConstants.DRAWABLE_RIGHT);
		keys.put(1, StyleConstants.DRAWABLE_BOTTOM);
        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs,
				R.styleable.StyledTextView), this, keys);
	}
	
	@Override
	protected void onFinishInflate ()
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
		
		if (styleValues == null)
		{
			return;
		}
		
		StyleManager.refreshBackgroundForView(this, styleValues);
		
		if (styleValues.get(StyleConstants.TEXT_COLOR) != null)
		{
			this.setTextColor(getContext().getResources().getColor(
					styleValues.get(StyleConstants.TEXT_COLOR)));
		}
		
		if(styleValues.get(StyleConstants.LINK_COLOR) != null)
		{
			this.setLinkTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.LINK_COLOR)));
		}
		
		// Drawables are replaced only if at least one side is themed; otherwise compound drawables
		// set in XML stay untouched. When replaced, all four sides are set together, each from
		// StyleManager.getImage.
		if ((styleValues.get(StyleConstants.DRAWABLE_LEFT) != null)
				|| (styleValues.get(StyleConstants.DRAWABLE_TOP) != null)
				|| (styleValues.get(StyleConstants.DRAWABLE_RIGHT) != null)
				|| (styleValues.get(StyleConstants.DRAWABLE_BOTTOM) != null))
		{
			// Intrinsic bounds size each drawable to its own width and height, so no separate
			// setBounds call is needed.
			setCompoundDrawablesWithIntrinsicBounds(StyleManager.getImage(
					StyleConstants.DRAWABLE_LEFT, this, styleValues),
					StyleManager.getImage(StyleConstants.DRAWABLE_TOP, this, styleValues),
					StyleManager.getImage(StyleConstants.DRAWABLE_RIGHT, this, styleValues),
					StyleManager.getImage(StyleConstants.DRAWABLE_BOTTOM, this, styleValues));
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
