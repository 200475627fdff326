/*
 * A LinearLayout that measures itself again with exact sizes whenever its first measurement goes
 * past a maximum width or height read from XML attributes.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;

/**
 * {@link LinearLayout} that, through xml parameters, can be given limits on its maximum width and height.
 * 
 */
public class BoundedLinearLayout extends LinearLayout
{

	/**
	 * The attribute constructor sets these to -1 when an attribute is missing. Neither -1 nor
	 * MAX_VALUE ever triggers a clamp.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout, defStyle, 0);

		maxWidth = a.getDimensionPixelSize(0, -1);
		maxHeight = a.getDimensionPixelSize(1, -1);

		a.recycle();
	}

	public BoundedLinearLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BoundedLinearLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width is clamped first, keeping the original height spec. For a maxWidth of 300 and a
		// measured width of 400, the layout is measured again at exactly 300.
		if (maxWidth > 0 && maxWidth < getMeasuredWidth())
		{
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.getMode(heightMeasureSpec));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		if (maxHeight > 0 && maxHeight < getMeasuredHeight())
		{
			// The width just measured is fixed here, so an earlier width clamp is kept while the
			// height is clamped.
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
