package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A container that can show some empty view when the adapter is empty.
 * This logic is carefully built out to handle views that also have header/footer views.
 * These included views need to have a checker that says whether or not they intend the view to be
 * shown in empty state. This class handles that logic.
 * 
 *
 */
public class EmptyRecyclerView extends RecyclerView
{
	View emptyView;
	
	public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public EmptyRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EmptyRecyclerView(Context context)
	{
		super(context);
	}
	
	/**
	 * Find the empty state view when we're attached to the window
	 */
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		if (getParent() instanceof View)
		{
			View parentView = (View) getParent();
			// The empty view is looked up among the parent's descendants by android.R.id.empty, so
			// it must sit under the same parent.
			emptyView = parentView.findViewById(android.R.id.empty);
			setupOtherEmptyStateView(parentView);
		}
		// The check runs again after attaching because emptyView is null until now, and earlier
		// checks did nothing.
		checkIfEmpty();
	}
	
	/**
	 * Defined for subclasses to overload. Use it to find or setup any other custom state views
	 */
	protected void setupOtherEmptyStateView(View view)
	{
		
	}

	/**
	 * Set whatever adapter we're given and register an observer to watch for adapter data changes
	 */
	@Override
	public void setAdapter(Adapter adapter)
	{
		Adapter old = getAdapter();
		// The observer is moved from the old adapter to the new one, so only the current adapter
		// can trigger checks.
		if (old != null) old.unregisterAdapterDataObserver(observer);
		super.setAdapter(adapter);
		if (adapter != null) adapter.registerAdapterDataObserver(observer);
		
		checkIfEmpty();
	}

	
	/**
	 * Observer that listens for any changes to the underlying adapter and checks emptiness
	 */
	final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver()
	{

		@Override
		public void onChanged()
		{
			super.onChanged();
			checkIfEmpty();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount)
		{
			super.onItemRangeInserted(positionStart, itemCount);
			checkIfEmpty();
		}
		

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount)
		{
			super.onItemRangeRemoved(positionStart, itemCount);
			checkIfEmpty();
		}

	};

	/**
	 * Satisfies the logic for determining whether the empty state should be shown. If the adapter has a shouldShowEmpty
	 * method we defer to that to decide. Otherwise we fall back to using the count of the adapter data.
	 */
	protected void checkIfEmpty()
	{
		if (emptyView != null)
		{
			// The adapter's own answer can only force the empty view to show. When it says false,
			// the item count decides.
			if (getAdapter() instanceof IShouldShowEmptyView && ((IShouldShowEmptyView) getAdapter()).shouldShowEmpty())
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			else if( getAdapter() == null || getAdapter().getItemCount() <= 0 )
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyView.setVisibility(View.GONE);
			}
		}
	}


}
