/*
 * Item decoration that draws a separately held view as a header above the adapter item at position
 * 0. It reserves room for the header by giving that item a top offset equal to the header's
 * measured height. getItemOffsets measures the header while it has no height yet, and onDraw lays
 * it out and paints it, so drawing depends on the offset pass having measured it first.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Sets a header to the RecyclerView
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final View view;

    public HeaderDecoration(View view) {
        this.view = view;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        view.layout(parent.getLeft(), 0, parent.getRight(), view.getMeasuredHeight());

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                c.save();
                // Clipping to the space above the first item hides whatever part of the header has
                // scrolled off the top. Translating puts the header's bottom edge on that item's
                // top. If position 0 is not attached, no header is drawn.
                c.clipRect(0, 0, parent.getWidth(), child.getTop());
                final int height = view.getMeasuredHeight();
                c.translate(0, child.getTop() - height);
                view.draw(c);
                c.restore();
                break;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {

        if (parent.getChildAdapterPosition(view) == 0) {
            // The header is measured only while it has no height, bounded by the parent's measured
            // size.
            if (this.view.getMeasuredHeight() <= 0) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View
                        .MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View
                        .MeasureSpec.AT_MOST);
                this.view.measure(widthSpec, heightSpec);

            }

            outRect.set(0, this.view.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }
}
