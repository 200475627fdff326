package com.pelnenix.view;

/**
 * An adapter that decides itself when its list counts as empty, for EmptyRecyclerView.
 */
public interface IShouldShowEmptyView
{
    /**
     * True when the empty view should replace the list, whatever the item count.
     */
    boolean shouldShowEmpty();
}
