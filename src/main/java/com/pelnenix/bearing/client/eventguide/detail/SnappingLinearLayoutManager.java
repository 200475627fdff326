package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A vertical list whose smooth scroll to a position ends with that item at the top of the list
 * (not just anywhere in view), e.g. a section header a banner points to.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager {

    public SnappingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state, final int position) {
        // snapToTop returns false only when the target has no laid-out view. The default scroll
        // then brings it into view, and the snap runs once that scroll stops.
        if (!snapToTop(recyclerView, position)) {
            // Not laid out yet: bring it into view first, then snap once the scroll has stopped.
            super.smoothScrollToPosition(recyclerView, state, position);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The listener is removed before snapping. Otherwise the snap's own scroll
                        // would go idle and call snapToTop again.
                        view.removeOnScrollListener(this);
                        snapToTop(view, position);
                    }
                }
            });
        }
    }

    private boolean snapToTop(RecyclerView recyclerView, int position) {
        View target = findViewByPosition(position);
        if (target == null) {
            return false;
        }
        // Distance from the item's decorated top to the list's top padding. For example, top 300
        // and padding 16 scroll down by 284. An item above the edge gives a negative offset, which
        // scrolls up.
        int offset = getDecoratedTop(target) - getPaddingTop();
        if (offset != 0) {
            recyclerView.smoothScrollBy(0, offset);
        }
        return true;
    }
}
