// Stand-in for android.support.v7.widget.GridLayoutManager (support library recyclerview-v7),
// written for this project from its callers: lays the items out in rows of spanCount equal spans,
// each item taking the spans its SpanSizeLookup gives it.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {

    private int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new DefaultSpanSizeLookup();
    // For every position, the first position of its row; worked out at each layout.
    private int[] mRowStarts = new int[0];

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    /** Used when a layout names the class in app:layoutManager; reads app:spanCount. */
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, com.pelnenix.bearing.R.styleable.RecyclerView,
                defStyleAttr, defStyleRes);
        setSpanCount(a.getInt(com.pelnenix.bearing.R.styleable.RecyclerView_spanCount, 1));
        a.recycle();
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        if (spanCount != mSpanCount) {
            mSpanCount = spanCount;
            requestLayout();
        }
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return mOrientation == VERTICAL
                ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    private int spanSize(int position) {
        // An item asking for more spans than there are gets the whole row, and one asking for less
        // than one gets one span; the library throws IllegalArgumentException when a size exceeds
        // the span count.
        return Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(position)));
    }

    @Override
    void prepareRows(RecyclerView.State state) {
        int count = state.getItemCount();
        mRowStarts = new int[count];
        int rowStart = 0;
        int used = 0;
        for (int position = 0; position < count; position++) {
            int size = spanSize(position);
            if (used + size > mSpanCount) {
                rowStart = position;
                used = 0;
            }
            mRowStarts[position] = rowStart;
            used += size;
        }
    }

    @Override
    int rowStartFor(int position) {
        return position < mRowStarts.length ? mRowStarts[position] : position;
    }

    @Override
    int rowEndFor(int rowStart) {
        int end = rowStart + 1;
        while (end < mRowStarts.length && mRowStarts[end] == rowStart) {
            end++;
        }
        return end;
    }

    @Override
    int layoutRow(RecyclerView.Recycler recycler, int rowStart, int rowEnd, int edge, boolean before) {
        int space = crossSpace();
        int n = rowEnd - rowStart;
        View[] views = new View[n];
        int[] crossStarts = new int[n];
        int[] crossSizes = new int[n];
        int spanIndex = 0;
        int rowSize = 0;
        for (int i = 0; i < n; i++) {
            int position = rowStart + i;
            int size = spanSize(position);
            View view = recycler.getViewForPosition(position);
            addView(view, before ? i : -1);
            // Span borders are spread so that the rounding is shared out over the row.
            int from = space * spanIndex / mSpanCount;
            int to = space * (spanIndex + size) / mSpanCount;
            crossStarts[i] = crossStartEdge() + from;
            crossSizes[i] = to - from;
            measureInSpan(view, crossSizes[i], -1);
            rowSize = Math.max(rowSize, majorMeasured(view));
            views[i] = view;
            spanIndex += size;
        }
        int rowStartEdge = before ? edge - rowSize : edge;
        for (int i = 0; i < n; i++) {
            View view = views[i];
            int majorSpec = mOrientation == VERTICAL ? view.getLayoutParams().height : view.getLayoutParams().width;
            if (majorSpec == ViewGroup.LayoutParams.MATCH_PARENT && majorMeasured(view) != rowSize) {
                // Items that match their parent fill the height of the row.
                measureInSpan(view, crossSizes[i], rowSize);
            }
            place(view, rowStartEdge, crossStarts[i], majorMeasured(view), crossMeasured(view));
        }
        return rowSize;
    }

    private void measureInSpan(View view, int crossSize, int majorSize) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        Rect insets = mRecyclerView.getItemDecorInsetsForChild(view);
        int crossUsed;
        int crossDim;
        int majorUsed;
        int majorDim;
        if (mOrientation == VERTICAL) {
            crossUsed = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            crossDim = lp.width;
            majorUsed = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            majorDim = lp.height;
        } else {
            crossUsed = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            crossDim = lp.height;
            majorUsed = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            majorDim = lp.width;
        }
        int crossSpec = getChildMeasureSpec(crossSize, View.MeasureSpec.EXACTLY, crossUsed, crossDim, false);
        int majorSpec = majorSize >= 0
                ? View.MeasureSpec.makeMeasureSpec(Math.max(0, majorSize - majorUsed), View.MeasureSpec.EXACTLY)
                : getChildMeasureSpec(0, View.MeasureSpec.UNSPECIFIED, majorUsed, majorDim, true);
        if (mOrientation == VERTICAL) {
            view.measure(crossSpec, majorSpec);
        } else {
            view.measure(majorSpec, crossSpec);
        }
    }

    /** Says how many spans the item at a position takes. */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }

    public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
