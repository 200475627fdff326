/*
 * Shows text that is cut to five lines, with a tap-to-toggle indicator, when it runs longer than
 * that. setExpandableData fills in the text and flags a relayout. The next measure pass counts the
 * lines at full height and decides whether to show the indicator. Clicking the indicator animates
 * the text view's height, and the collapsed flag in the ExpandableText flips only when the
 * animation ends.
 */
package com.pelnenix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.NXLinkify;

/**
 * Text view that collapses long text to five lines, with a show more / show less toggle.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Holds the collapsed flag that measuring, clicking and the animation all read. It must be set
	 * before the first relayout measure.
	 */
	ExpandableText data;
	
	protected TextView mainTextContent;
	protected TextView showMoreIndicator;
	private boolean isAnimating;
	private boolean relayout = false;

	public ExpandableTextView(Context context)
	{
		super(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Children are looked up here, so calling setExpandableData before inflation finishes
		// would reach null views.
		findViews();
	}
	
	public TextView getTextView()
	{
		return mainTextContent;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (!relayout || getVisibility() == View.GONE)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		relayout = false;

		// The first pass hides the indicator and removes the line cap to find the true line count.
		// Text of five lines or fewer returns with the indicator still hidden.
		showMoreIndicator.setVisibility(View.GONE);
		mainTextContent.setMaxLines(Integer.MAX_VALUE);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (mainTextContent.getLineCount() <= 5)
		{
			return;
		}
		
		if (data.isCollapsed())
		{
			mainTextContent.setMaxLines(5);
		}
		
		showMoreIndicator.setText(data.isCollapsed() ? R.string.detail_page_show_more : R.string.detail_page_show_less);
		
		showMoreIndicator.setVisibility(View.VISIBLE);
		
		// The second pass applies the cap and the now-visible indicator.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Animate the expand and collapse.
	 */
	private void fireExpandCollapseAnimation()
	{
		final ObjectAnimator anim;
		
		// The new height is the baseline of the last line when expanding, or of the fifth line
		// (index 4) when collapsing.
		if (data.isCollapsed())
		{
			// Get full height
			int fullHeight = mainTextContent.getLineBounds(mainTextContent.getLineCount() - 1, null);
			
			anim = ObjectAnimator.ofInt(mainTextContent, "height", new int[] { fullHeight });
			
			anim.setDuration(300L);			
		}
		else
		{
			// Get collapsed height
			int collapsedHeight = mainTextContent.getLineBounds(4, null);
			
			anim = ObjectAnimator.ofInt(mainTextContent, "height", new int[] { collapsedHeight });
			
			anim.setDuration(300L);
		}
		
		anim.addListener(new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationStart(Animator animation)
			{
				isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{
				
			}
			
			// The flag flips only here, after the height animation, so the max-lines cap matches
			// the new state.
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Toggle state
				data.setIsCollapsed(!data.isCollapsed());
				
				if (data.isCollapsed())
				{
					mainTextContent.setMaxLines(5);
				}
				else
				{
					mainTextContent.setMaxLines(Integer.MAX_VALUE);
				}
				
				isAnimating = false;
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
				
			}
		});
		
		anim.start();
	}
	
	/**
	 * Find the views.
	 */
	private void findViews()
	{
		mainTextContent = (TextView) findViewById(R.id.view_session_detail_description);
		showMoreIndicator = (TextView) findViewById(R.id.view_session_detail_show_more);
		showMoreIndicator.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// Ignored when the indicator is hidden. The label is set to the state being entered before
		// the animation toggles the data.
		if (showMoreIndicator.getVisibility() != View.VISIBLE)
		{
			return;
		}
		
		// Update visual indication
		showMoreIndicator.setText(data.isCollapsed() ? R.string.detail_page_show_less : R.string.detail_page_show_more);
		
		fireExpandCollapseAnimation();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning true keeps children from getting touches while the height animates.
		return isAnimating;
	}
	
	/**
	 * Sets the expandable data.
	 * @param data Data to expand/collapse.
	 */
	public void setExpandableData(ExpandableText data)
	{
		// Makes the next onMeasure count the lines again and redo the indicator.
		relayout = true;
		
		NXLinkify.setDescription(data.getText(), mainTextContent, getContext());
		
		this.data = data;
	}
}
