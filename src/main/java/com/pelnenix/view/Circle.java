/*
 * Draws a filled circle of fixed radius in the centre of the view, with an optional black outline.
 * Size and color come from XML attributes read in the constructor. The view measures itself as the
 * circle's diameter plus padding and rebuilds the path on each size change. The fill color is
 * either a theme color resource or a direct color given to setColor, and the direct color takes
 * precedence.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;

/**
 * Circle Path View for drawing circles
 * 
 */
public class Circle extends View implements IThemeable
{

	private Path path;
	private Paint fill;
	private Paint stroke;

	private int colorRef;
	private float radius;
	private float strokeWidth;
	
	/**
	 * Integer.MIN_VALUE marks that no direct color has been set.
	 */
	private int colorOverride = Integer.MIN_VALUE;
	

	public Circle(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initializeColors(context, attrs);
		
		initializeDrawables();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		canvas.drawPath(path, fill);

		if (strokeWidth > 0)
		{
			canvas.drawPath(path, stroke);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		buildPath();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The cast applies to radius before it is doubled, so a radius of 5.6 gives a 10-pixel
		// diameter; the measure specs are ignored.
		setMeasuredDimension((int)radius*2 + getPaddingLeft() + getPaddingRight(), (int)radius*2 + getPaddingTop() + getPaddingBottom());

	}

	/**
	 * Builds the path.
	 */
	private void buildPath()
	{

		path = new Path();
		// Centred on the full view rather than the padded area, so padding only makes the view
		// bigger.
		path.addCircle(getWidth() / (float) (2), getHeight() / (float) (2), radius, Path.Direction.CW);

	}

	/**
	 * Initializes the colors and paint objects used to draw.
	 */
	private void initializeDrawables()
	{
		fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		fill.setAntiAlias(true);

		if (colorRef > 0) 
		{
			fill.setColor(getContext().getResources().getColor(colorRef));
		}

		stroke = new Paint();
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.BLACK);
		stroke.setStrokeWidth(strokeWidth);
		stroke.setAntiAlias(true);

		initializeColors(null, null);
		
		buildPath();
	}
	
	/**
	 * Refresh theme values.
	 */
	@Override
	public void refreshThemeValues()
	{
		// Any color given to setColor wins over the theme resource; only the resource branch
		// compares colors before invalidating.
		if (colorOverride > Integer.MIN_VALUE)
		{
			fill.setColor(colorOverride);
		}
		else if (colorRef > 0)
		{
			int color = getContext().getResources().getColor(colorRef);
			
			if (fill.getColor() != color)
			{
				fill.setColor(getResources().getColor(colorRef));
				invalidate();
			}
		}
	}
	
	/**
	 * Initialize colors.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public void initializeColors(Context context, AttributeSet attrs)
	{

		if (context != null && attrs != null)
		{
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Circle);

			strokeWidth = a.getDimension(2, 2f);

			// A missing color attribute yields -1, which the colorRef > 0 checks treat as no
			// color.
			colorRef = a.getResourceId(0, -1);
			
			radius = a.getDimension(1, 5f);
			
			a.recycle();
		}

	}
	
	/**
	 * Set the color overriding theme
	 * @param color
	 */
	public void setColor(int color)
	{
		colorOverride = color;
		refreshThemeValues();
	}
	
	/**
	 * Unused
	 */
	@Override
	public Drawable getThemedImage()
	{
		return null;
	}

	/**
	 * Unused
	 */
	@Override
	public void setThemedImage(Drawable drawable)
	{
	}
}
