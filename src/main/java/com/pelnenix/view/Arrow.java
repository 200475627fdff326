/*
 * Draws a filled triangle, optionally outlined in black, that points left, right or up inside its
 * padded bounds. The constructor reads direction, stroke width, color resource and length from XML
 * attributes, then builds the paints and an initial path. The path is rebuilt in onSizeChanged
 * once the real dimensions are known. The view measures itself as a square of the configured
 * length plus padding, and theme refreshes resolve the color resource again.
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
import com.pelnenix.util.CCLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * Triangular arrow.  Can be configured to point left, right or up.
 * 
 */
public class Arrow extends View implements IThemeable
{

	private Path _path;
	private Paint _fill;
	private int _backgroundColor;
	private float _length;
	private float _strokeWidth;
	private Paint _stroke;
	
	/**
	 * This value is kept when the direction attribute is missing or matches none of left, right or
	 * up.
	 */
	private Direction _direction =  Direction.LEFT;
	
	public Arrow(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// Must run before initialize, which reads _strokeWidth and _backgroundColor when it
		// configures the paints.
		initializeColors(context, attrs);
		
		initialize();
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		canvas.drawPath(_path, _fill);
		
		if(_strokeWidth > 0)
		{
			canvas.drawPath(_path, _stroke);			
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
		
		// Ignores the parent's measure specs. For a length of 5 and padding of 2 on each side, the
		// view is 9 by 9 pixels; any fractional part of the length is truncated.
		setMeasuredDimension((int)_length + getPaddingLeft() + getPaddingRight(), (int)_length + getPaddingBottom() + getPaddingTop());
		
	}
	
	/**
	 * Builds the arrow path.
	 */
	private void buildPath()
	{
		// Left and right are pulled in by the stroke width so the outline stays inside
		// horizontally; a width of 20 with no padding and a stroke of 2 gives left 2 and right 18.
		// Top and bottom are not inset.
		int left = (int) Math.floor(getPaddingLeft() + _strokeWidth);
		int top = getPaddingTop();
		int right = (int) Math.floor(getWidth() - getPaddingRight() - _strokeWidth);
		int bottom = getHeight() - getPaddingBottom();
		
		_path = new Path();
		
		switch(_direction)
		{
		// The apex sits at the horizontal centre of the whole view, not of the padded area.
		case UP:
			_path.moveTo(getWidth() / 2f, top);
			_path.lineTo(right, bottom);
			_path.lineTo(left, bottom);
			_path.lineTo(getWidth() / 2f, top);
			break;
		case LEFT:
			_path.moveTo(left, getHeight() / 2f);
			_path.lineTo(right, top);
			_path.lineTo(right, bottom);
			_path.lineTo(left, getHeight() / 2f);
			break;
		case RIGHT:
			_path.moveTo(right, getHeight() / 2f);
			_path.lineTo(left, top);
			_path.lineTo(left, bottom);
			_path.lineTo(right, getHeight() / 2f);
			break;
		default:
			CCLogger.warn("Arrow: arrow direction in invalid state.  path could not be drawn.");
			break;
		}
	}
	
	/**
	 * Initializes the paint objects used to draw the arrow.
	 */
	private void initialize()
	{
		_fill = new Paint();
		
		_fill.setStyle(Paint.Style.FILL);
		
		// The resource id is -1 when the attribute is absent, and then no color is set on the
		// fill. Edit-mode previews skip the resource lookup.
		if (!isInEditMode() && _backgroundColor > 0)
		{
			_fill.setColor(getContext().getResources().getColor(_backgroundColor));
		}
		
		_fill.setAntiAlias(true);
		
		_stroke = new Paint();
		_stroke.setStyle(Paint.Style.STROKE);
		_stroke.setColor(Color.BLACK);
		_stroke.setStrokeWidth(_strokeWidth);
		_stroke.setAntiAlias(true);
		
		buildPath();
	}

	@Override
	public void refreshThemeValues() 
	{
		if (_backgroundColor > 0)
		{
			int color = getContext().getResources().getColor(_backgroundColor);
			
			// Invalidates only when the resolved color has actually changed.
			if (_fill.getColor() != color)
			{
				_fill.setColor(color);
				invalidate();
			}
		}

	}
	
	public void initializeColors(Context context, AttributeSet attrs)   
	{
			
		if (context != null && attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Arrow);

			// direction attribute
			String directionString = a.getString(3);
			
			// Each check is separate, and equalsIgnoreCase returns false for null, so a null or
			// unknown string leaves _direction unchanged.
			if(StringUtils.equalsIgnoreCase(directionString, "left"))
			{
				_direction = Direction.LEFT;
			}
			
			if(StringUtils.equalsIgnoreCase(directionString, "right"))
			{
				_direction = Direction.RIGHT;
			}
			
			if(StringUtils.equalsIgnoreCase(directionString, "up"))
			{
				_direction = Direction.UP;
			}
			
			_strokeWidth = a.getDimension(2, 2f);
			
			_backgroundColor = a.getResourceId(0, -1);
			
			_length = a.getDimension(1, 5f);
			
			a.recycle();

		}
	}
	
	@Override
	public Drawable getThemedImage() 
	{
		return null;
	}

	@Override
	public void setThemedImage(Drawable drawable) 
	{
	}
	
	public enum Direction
	{
		LEFT, RIGHT, UP
	}

}
