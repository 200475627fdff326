/*
 * Builds a RelativeLayout whose background image, tint, tiling and alpha come from styled XML
 * attributes and the app theme. Construction reads the attributes into styleValues through
 * StyleManager.initializeStyle, and onFinishInflate passes them to StyleManager.loadTheme. Themed
 * images return through setThemedImage, which tiles, tints and installs them as the background.
 * The tiled flag and styleValues, both set at construction, are the state that setThemedImage and
 * tintDrawable read later.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledRelativeLayout extends RelativeLayout implements IThemeable
{
	/**
	 * Maps each style key to a resource id as filled by StyleManager.initializeStyle; tintDrawable
	 * reads IMAGE_KEY and TINT_COLOR from it.
	 */
	protected SparseArray<Integer> styleValues;
	protected boolean tiled;
	
	public StyledRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initStyleAttributes(attrs, context);
	}

	public StyledRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initStyleAttributes(attrs, context);
	}
	
	protected void initStyleAttributes(AttributeSet attrs, Context context) 
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledRelativeLayout);
		
		if (a == null)
			return;
		
		// Attribute index 2 turns on REPEAT tiling of bitmap backgrounds in setThemedImage; if it
		// is absent the flag is false.
		tiled = a.getBoolean(2, false);
		
		// Pairs attribute indices of the styleable with the style keys under which StyleManager
		// stores the results.
		SparseArray<Integer> keys = new SparseArray<>();
		keys.put(1, StyleConstants.BACKGROUND);
		keys.put(4, StyleConstants.IMAGE_KEY);
		keys.put(3, StyleConstants.TINT_COLOR);
        
		initAlpha(a);
		styleValues = StyleManager.initializeStyle(getContext(), a, this, keys);
	}
	
	@Override
	protected void onFinishInflate ()
	{
		super.onFinishInflate();
		// Theming is applied here because the children exist only once inflation has finished.
		refreshThemeValues();
	}
	
	private void initAlpha(TypedArray a)
	{
		// Initialize the view alpha value
		setAlpha(a.getFloat(0, 1));			
	}

	public StyledRelativeLayout(Context context)
	{
		super(context);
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
	public void setThemedImage(Drawable drawable)
	{
		// With no drawable the view asks not to be drawn, and any drawable turns drawing back on.
		setWillNotDraw(drawable == null);
		if(drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			// Tiling applies only to BitmapDrawable; other drawable types are installed unchanged
			// apart from tinting.
			if(tiled)
			{
				bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
				bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
			}
		}
		tintDrawable(drawable);
		setBackground(drawable);
	}

	private void tintDrawable(Drawable drawable)
	{
		if (drawable == null)
		{
			return;
		}
		
		if(styleValues.get(StyleConstants.IMAGE_KEY) == null)
		{
			return;
		}

		Integer tintRes = styleValues.get(StyleConstants.TINT_COLOR);
		if (tintRes == null)
		{
			return;
		}

		int tintColorRes = tintRes.intValue();
		Resources resources = getResources();
		// Only a ResourceProxy can say whether an image key is tintable, so with plain Resources
		// the drawable is left untinted.
		if (resources != null && resources instanceof ResourceProxy)
		{
			ResourceProxy proxy = (ResourceProxy) resources;
			int imageKey = styleValues.get(StyleConstants.IMAGE_KEY).intValue();
			if (!proxy.isTintableForImageKey(imageKey))
			{
				return;
			}

			int tintColor = resources.getColor(tintColorRes);
			// A color of 0 is skipped. Otherwise MULTIPLY scales each channel, so a tint of
			// 0xFF808080 turns a white pixel roughly half grey.
			if (tintColor != 0)
			{
				drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	@Override
	public Drawable getThemedImage()
	{
		return getBackground();
	}
}
