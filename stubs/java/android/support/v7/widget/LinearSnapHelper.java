// Stand-in for android.support.v7.widget.LinearSnapHelper (support library recyclerview-v7),
// written for this project from its callers: when a scroll of the recycler view comes to rest,
// the item nearest its centre is moved to the centre.
package android.support.v7.widget;

import android.view.View;

public class LinearSnapHelper {

    private RecyclerView mRecyclerView;
    private boolean mSnapping;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !mSnapping) {
                snapToCenter();
            }
        }
    };

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(mScrollListener);
        }
    }

    void snapToCenter() {
        RecyclerView.LayoutManager layout = mRecyclerView.getLayoutManager();
        if (layout == null || layout.getChildCount() == 0) {
            return;
        }
        boolean horizontal = layout.canScrollHorizontally();
        int center = horizontal
                ? layout.getPaddingLeft() + (mRecyclerView.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight()) / 2
                : layout.getPaddingTop() + (mRecyclerView.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom()) / 2;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            int childCenter = horizontal
                    ? (layout.getDecoratedLeft(child) + layout.getDecoratedRight(child)) / 2
                    : (layout.getDecoratedTop(child) + layout.getDecoratedBottom(child)) / 2;
            int distance = childCenter - center;
            if (Math.abs(distance) < Math.abs(best)) {
                best = distance;
            }
        }
        if (best != 0 && best != Integer.MAX_VALUE) {
            mSnapping = true;
            try {
                mRecyclerView.smoothScrollBy(horizontal ? best : 0, horizontal ? 0 : best);
            } finally {
                mSnapping = false;
            }
        }
    }
}
