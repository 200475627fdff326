package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * A special case empty recycler view for the schedule that can choose different empty state views and text
 * based on different empty modes, since these would be determined based on the adapter contents. Defaults to
 * schedule empty view.
 * 
 *
 */
public class EmptyScheduleRecyclerView extends EmptyRecyclerView
{
	
	TextView emptyTextView;
	ImageView emptyImageView;
	
	private int emptyViewMode = 0;
			
	public EmptyScheduleRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public EmptyScheduleRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EmptyScheduleRecyclerView(Context context)
	{
		super(context);
	}

	/**
	 * Find the empty state views in the layout we're given
	 */
	@Override
	protected void setupOtherEmptyStateView(View view)
	{
		super.setupOtherEmptyStateView(view);
		
		if(view.findViewById(R.id.empty_text) instanceof TextView)
		{			
			emptyTextView = (TextView) view.findViewById(R.id.empty_text);
		}
		
		if(view.findViewById(R.id.empty_image) instanceof ImageView)
		{			
			emptyImageView = (ImageView) view.findViewById(R.id.empty_image);
		}
	}
	
	/**
	 * Set what mode this empty view is in.
	 * 
	 * @param currentEmptyViewMode The current empty mode of the view.
	 */
	public void setEmptyViewMode(int currentEmptyViewMode)
	{
		emptyViewMode = currentEmptyViewMode;
	}

	@Override
	protected void checkIfEmpty()
	{
		//clear up any logic of the recycler view. 
		if(getAdapter() == null && emptyView  != null)
		{
			emptyView.setVisibility(View.GONE);
			return;
		}
		else
		{
			super.checkIfEmpty();
		}

		// The mode only swaps the image and text while the empty view is showing and both views
		// were found.
		if (emptyView != null && emptyView.getVisibility() == View.VISIBLE && emptyImageView != null && emptyTextView != null)
		{
			// Modes 0 to 4 are known. Any other value leaves whatever image and text are already
			// shown.
			switch (emptyViewMode)
			{
				// schedule
				case 0:
					emptyImageView.setImageResource(R.drawable.icon_schedule_empty);
					emptyTextView.setText(R.string.schedule_schedule_empty_set);
					break;
				
				// schedule filter
				case 1:
					emptyImageView.setImageResource(R.drawable.icon_filter_empty);
					emptyTextView.setText(R.string.schedule_schedule_filter_no_sessions);
					break;

				// search results
				case 2:
					emptyImageView.setImageResource(R.drawable.icon_search_empty);
					emptyTextView.setText(R.string.schedule_search_results_empty_set);
					break;

				// my schedule, add to schedule disabled
				case 4:
					emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
					emptyTextView.setText(R.string.no_schedule_item_in_my_schedule_add_to_schedule_disabled);
					break;
					
				// my schedule
				case 3:
					emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
					emptyTextView.setText(R.string.schedule_my_schedule_empty_set);
					break;
			}
		}

	}
}
