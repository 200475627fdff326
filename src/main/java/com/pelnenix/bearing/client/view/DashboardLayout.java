/*
 * Lays out the visible children as a grid of equal cells on pages that are each one screen wide,
 * placed side by side. onMeasure measures every child, sizes each cell to the largest child plus
 * its padding, and works out how many columns fit in the screen width and how many rows fit in the
 * given height. When the width is not fixed by the parent, it also sets the page count and makes
 * the view that many screens wide. onLayout reads the cell size and grid counts left by the last
 * onMeasure and spreads the leftover space evenly around the cells on each page.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

public class DashboardLayout extends ViewGroup {
	private static final String TAG = "DashboardLayout";
	
	/**
	 * Cell size starts at 1, not 0, so the divisors in onMeasure stay nonzero when there are no
	 * visible children and the margin is 0.
	 */
	private int mMaxChildWidth = 1;
	private int mMaxChildHeight = 1;
	private int mChildMargin = 0;
    private int _screenWidth;
	
    private int mMaxColumnPerPage = 0;
    private int mMaxRowPerPage = 0;
    private int _pages = 1;
    
	public DashboardLayout(Context context) {
		super(context, null);
		init(context);
	}
	
	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardLayout);
		// Index 0 of the styleable is read as the gap in pixels between cells. The three-argument
		// constructor does not read it, so the margin stays 0 there.
		mChildMargin = a.getDimensionPixelOffset(0, mChildMargin);
		a.recycle();
		init(context);
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	protected void init(Context context){
		_screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Only meaningful after a measure pass with a non-EXACTLY width; until then it returns 1.
	 */
	public int getPages(){
		return _pages;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMaxChildWidth = 1;
		mMaxChildHeight = 1;

		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);

		// The first pass uses UNSPECIFIED so each child reports its natural size, which is then
		// used to pick the common cell size.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.UNSPECIFIED);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
		int visibleChildCount = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            visibleChildCount++;
            child.measure(childWidthSpec, childHeightSpec);
            mMaxChildWidth = Math.max(mMaxChildWidth,
                    child.getMeasuredWidth() + child.getPaddingLeft() + child.getPaddingRight());
            mMaxChildHeight = Math.max(mMaxChildHeight, child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom());
        }

        int widthSpec = MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            
            // The second pass forces every visible child to exactly the cell size, so the grid
            // cells are uniform.
            child.measure(widthSpec, heightSpec);
        }

        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // Columns are based on the screen width, not the width given to this view, because each
        // page is one screen. For example, a 720 px screen with a margin of 10 and a 160 px cell
        // gives (720-10)/170 = 4 columns.
        mMaxColumnPerPage = (int) Math.floor((_screenWidth - mChildMargin) / (mMaxChildWidth + mChildMargin));
        mMaxRowPerPage = (int) Math.floor((selfHeight - mChildMargin) / (mMaxChildHeight + mChildMargin));
        
        int itemsPerPage = mMaxColumnPerPage * mMaxRowPerPage;
        
		final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		float computedWidth = resolveSize(mMaxChildWidth, widthMeasureSpec);
		if(modeWidth != MeasureSpec.EXACTLY){
	        // Ceiling division: 10 children at 8 per page give 2 pages. The count skips GONE
	        // children.
	        if(itemsPerPage != 0){
		        _pages = visibleChildCount / itemsPerPage;
		        if(visibleChildCount % itemsPerPage > 0)
		        	_pages ++;
	        }else{
	        	CCLogger.warn(TAG, "onMeasure: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
	        	_pages = 1;
	        }
	        computedWidth = _pages * _screenWidth;
		}
		// If the width is EXACTLY, computedWidth is the parent's size and the page count is left
		// unchanged.
		int measuredWidth = computedWidth > 0 ? (int)computedWidth : resolveSize(mMaxChildWidth, widthMeasureSpec);
        
        setMeasuredDimension(measuredWidth, selfHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int selfHeight = b - t;
        final int childCount = getChildCount();
        
        int visibleChildCount = 0;
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).getVisibility() == View.GONE) {
                continue;
            }
            visibleChildCount++;
        }
        
        if (visibleChildCount == 0) {
            return;
        }
               
        // The leftover space is split into one more gap than there are cells. With 720 px and 4
        // cells of 160 px, 80/5 = 16 px is left before, between and after the cells.
        final int extraScreenWidth = _screenWidth - (mMaxChildWidth * mMaxColumnPerPage);
        final int extraScreenHeight = selfHeight - (mMaxChildHeight * mMaxRowPerPage);
        final int hSpacing = extraScreenWidth / (mMaxColumnPerPage + 1);
        final int vSpacing = extraScreenHeight / (mMaxRowPerPage + 1);
        
        final int leftStart = Math.max(0, hSpacing);
        final int topStart = Math.max(0, vSpacing);
        
        int itemsPerPage = mMaxColumnPerPage * mMaxRowPerPage;
        // This return also prevents the division by mMaxColumnPerPage below when no column fits.
        if(itemsPerPage == 0){
        	CCLogger.warn(TAG, "onLayout: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
        	return;
        }
        
        int pageCount = 0;
        int itemCount = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // The page advances each time a full page of items has been placed. For example, with
            // 12 per page, item 12 starts page 1.
            if(itemCount > 0 && itemCount % itemsPerPage == 0)
            	pageCount++;
            
            // pages are laid out side by side, so the column index continues across pages
            final int rowIndex = (itemCount - pageCount * itemsPerPage) / mMaxColumnPerPage;
            final int columnIndex = (itemCount % mMaxColumnPerPage) + (pageCount * mMaxColumnPerPage);
                        
            // The pageCount term adds the trailing gap of each earlier page. With 4 columns and a
            // 16 px gap, the first item on page 1 has columnIndex 4, so its left edge is 640 +
            // 6*16 = 736, which is 16 px past the 720 px page start.
            final int childLayoutLeft = (columnIndex * mMaxChildWidth) + ((columnIndex + pageCount + 1) * leftStart);
            final int childLayoutTop = (rowIndex * mMaxChildHeight) + ((rowIndex + 1) * topStart);
            child.layout(childLayoutLeft, childLayoutTop, childLayoutLeft + mMaxChildWidth, childLayoutTop + mMaxChildHeight);
            
            itemCount ++;
        }
	}

}
