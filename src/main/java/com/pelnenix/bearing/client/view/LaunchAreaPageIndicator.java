/*
 * Shows a horizontal row made of a left arrow, one circle per page and a right arrow, acting as
 * the delegate of a LaunchAreaPaginationView. The pagination view's layout callback rebuilds the
 * circles when its page count changes, and scroll callbacks move the highlight. The highlighted
 * circle is fully opaque while the others are drawn at half alpha. The arrows are hidden at the
 * first and last page, and the whole view is GONE with fewer than two pages. The active page
 * survives state save and restore through SavedState.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.view.Arrow;
import com.pelnenix.view.Circle;

import java.util.Vector;

public class LaunchAreaPageIndicator extends ViewGroup implements LaunchAreaPaginationView.PaginationLayoutDelegate {
	
	private static final String TAG = "LaunchAreaPageIndicator";
	
	private LayoutInflater inflater;
	private Arrow leftArrow;
	private Arrow rightArrow;
	private Vector<View> circles;
	private int totalPages = 0;
	/**
	 * Read by updateColorStates to choose the opaque circle and the arrow visibility.
	 */
	int activePage = 0;
	
	public LaunchAreaPageIndicator(Context context, AttributeSet attrs){
		super(context, attrs);
		initPageIndicator(context);
	}
	
	public LaunchAreaPageIndicator(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs);
		initPageIndicator(context);
	}
	
	public LaunchAreaPageIndicator(Context context, View paginationController){
		super(context);
		initPageIndicator(context);
	}
	
	protected void initPageIndicator(Context context){
		inflater = LayoutInflater.from(context);
		leftArrow = (Arrow)inflater.inflate(R.layout.arrow_left, null);
		rightArrow = (Arrow)inflater.inflate(R.layout.arrow_right, null);
		// totalPages is still 0 here, so only the two arrows are added and updateColorStates sets
		// the view to GONE.
		initChildren();
	}
	
	Vector<View> getCircles(){
		if(circles == null)
			circles = new Vector<View>();
		
		return circles;
	}
	
	public void setTotalPages(int pages){
		totalPages = pages;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int childCount = getChildCount();
		Resources resources = getResources();
		float spacing = 0;
		int lpWidth = 0;
		int maxHeight = 0;
		int measureSpec = 0;
		if(resources != null){
			// If resources are null, measureSpec stays 0, which is an UNSPECIFIED spec of size 0.
			final int dim = (int)getResources().getDimension(R.dimen.page_indicator_width);
			measureSpec = MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY);
			spacing = getResources().getDimension(R.dimen.padding_standard);
		}
		
		for(int i = 0; i < childCount; i ++){
			View child = getChildAt(i);
			
			if(child == null)
				continue;

			// Each child is measured to the same exact width and height, so every child comes out
			// square.
			child.measure(measureSpec, measureSpec);
			lpWidth = (int)(lpWidth + child.getMeasuredWidth() + spacing);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		
		// The loop adds one spacing after every child, so the last one is removed. For example, 5
		// children of 20 px with 8 px spacing give 140 - 8 = 132.
		lpWidth = lpWidth > 0 ? (int)(lpWidth - spacing) : lpWidth;
		
		setMeasuredDimension(lpWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int top, int r, int b) {
		int childCount = getChildCount();
		Resources resources = getResources();
		int left = 0;
		float spacing = 0;
		if(resources != null)
			spacing = getResources().getDimension(R.dimen.padding_standard);
		
		for(int i = 0; i < childCount; i ++){
			View child = getChildAt(i);
			
			// The arrows are set INVISIBLE rather than GONE, so they keep their slots and the
			// circles do not shift when an arrow hides.
			if(child == null || child.getVisibility() == GONE)
				continue;

			top = (int)getOffsetY(child);
			// Height and width are passed swapped here, which matches only because onMeasure made
			// each child square.
			child.layout(left, top, left + child.getMeasuredHeight(), top + child.getMeasuredWidth());
			left = (int)(left + (child.getMeasuredWidth() + spacing));
		}
		
	}
	
	public void onPageChanged(int page){
		// Unchanged pages are ignored, so repeated scroll callbacks do not restyle the circles.
		if(page != this.activePage){
			this.activePage = page;
			updateColorStates(page);
		}
	}

	@Override
	public void onScrollChanged(LaunchAreaPaginationView pagination) {
		onPageChanged(pagination.getActivePage());
	}
	
	@Override
	public void didFinishLayout(LaunchAreaPaginationView pagination) {
		// Rebuilding happens only when the page count changes; otherwise the existing children are
		// kept.
		if(totalPages == pagination.getTotalPages())
			return;
		
		setTotalPages(pagination.getTotalPages());
		activePage = pagination.getActivePage();
		initChildren();
		
		// The layout request is posted so that it runs on a later message-queue turn rather than
		// inside this callback.
		post(new Runnable(){

			@Override
			public void run() {
				requestLayout();
			}
			
		});
	}
	
	protected synchronized void initChildren(){
		removeAllViews();
		
		// circles is created lazily by getCircles, so the direct use of circles in the loop below
		// relies on this call having run first.
		getCircles().clear();
		addView(leftArrow);
		for(int i = 0; i < totalPages; i ++){
			View v = inflater.inflate(R.layout.view_circle, null);
			circles.add(v);
			addView(v);
		}
		addView(rightArrow);
		
		updateColorStates(activePage);
	}
	
	public void updateColorStates(int selectedIndex){
		if(totalPages > 1){
			setVisibility(VISIBLE);
			if(selectedIndex == 0){
				leftArrow.setVisibility(INVISIBLE);
			}else{
				leftArrow.setVisibility(VISIBLE);
			}
			if(selectedIndex < totalPages - 1){
				rightArrow.setVisibility(VISIBLE);
			}else{
				rightArrow.setVisibility(INVISIBLE);
			}
			for(int i = 0; i < circles.size(); i ++){
				// Each inflated circle layout holds its Circle under circle_indicator, and only
				// that inner view's alpha is changed.
				Circle v = (Circle)circles.get(i).findViewById(R.id.circle_indicator);
				v.setAlpha(i == selectedIndex ? 1.0f : 0.5f);
			}
		}else{
			setVisibility(GONE);
		}
	}
	
	float getOffsetY(View child){
		// Centres the child vertically. For example, a 40 px row and a 20 px child give an offset
		// of 10.
		return 	(getMeasuredHeight() - child.getMeasuredHeight()) / 2.0f;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.activePage = activePage;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		activePage = ss.activePage;
	}
	
	/**
	 * Fields must be read in the same order they are written: the superclass state first, then
	 * activePage.
	 */
	public static class SavedState extends BaseSavedState {
		
		int activePage = 0;
		
		private SavedState(Parcel in){
			super(in);
			activePage = in.readInt();
		}
		
		public SavedState(Parcelable superState){
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(activePage);
		}
		
		@Override
		public String toString(){
			return super.toString() + "activePage = " + activePage;
		}
		
		/**
		 * Android recreates the saved state from a Parcel through this CREATOR field.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in){
						return new SavedState(in);
					}
					
					@Override
					public SavedState[] newArray(int size){
						return new SavedState[size];
					}
				};
	}
}
