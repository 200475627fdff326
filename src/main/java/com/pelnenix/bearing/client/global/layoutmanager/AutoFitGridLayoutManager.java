package com.pelnenix.bearing.client.global.layoutmanager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid that fits as many columns of the given item width as the list's width holds (at least one),
 * worked out again whenever it lays out at a new width.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private final int itemWidth;
    private int lastWidth = -1;

    public AutoFitGridLayoutManager(Context context, int itemWidth) {
        super(context, 1);
        this.itemWidth = itemWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A width of 0 comes before the first measure; lastWidth keeps the span from being set
        // again at every layout pass.
        if (width > 0 && itemWidth > 0 && width != lastWidth) {
            lastWidth = width;
            // E.g. 1000 px across with 300 px items gives 3 columns; a list narrower than one item
            // still gets 1.
            setSpanCount(Math.max(1, width / itemWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
