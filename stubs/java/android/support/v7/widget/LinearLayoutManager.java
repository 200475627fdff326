// Stand-in for android.support.v7.widget.LinearLayoutManager (support library recyclerview-v7),
// written for this project from its callers: lays the items out one after another, vertically or
// horizontally, filling the recycler view from its first shown item, and scrolls.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    int mOrientation;
    // The first shown row and how far its start lies from the start edge (zero or less).
    int mAnchorPosition;
    int mAnchorOffset;
    // Set by scrollToPosition, used by the next layout.
    private int mPendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** Items in reverse order are not supported by this stand-in; the code passes false. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
    }

    /** Used when a layout names the class in app:layoutManager; reads android:orientation. */
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, com.pelnenix.bearing.R.styleable.RecyclerView,
                defStyleAttr, defStyleRes);
        setOrientation(a.getInt(com.pelnenix.bearing.R.styleable.RecyclerView_android_orientation, VERTICAL));
        a.recycle();
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation != mOrientation) {
            mOrientation = orientation;
            requestLayout();
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    // ---- rows: one item each here; the grid puts several in a row ----

    int rowStartFor(int position) {
        return position;
    }

    int rowEndFor(int rowStart) {
        return rowStart + 1;
    }

    void prepareRows(RecyclerView.State state) {
    }

    /**
     * Gets, adds, measures and places the items [rowStart, rowEnd) as one row whose start edge is
     * at edge (or whose end edge is, when before is true); returns the row's size.
     */
    int layoutRow(RecyclerView.Recycler recycler, int rowStart, int rowEnd, int edge, boolean before) {
        View view = recycler.getViewForPosition(rowStart);
        addView(view, before ? 0 : -1);
        measureChildWithMargins(view, 0, 0);
        int major = majorMeasured(view);
        place(view, before ? edge - major : edge, crossStartEdge(), major, crossMeasured(view));
        return major;
    }

    // ---- axis helpers ----

    int startEdge() {
        return mOrientation == VERTICAL ? getPaddingTop() : getPaddingLeft();
    }

    int endEdge() {
        return mOrientation == VERTICAL ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }

    int crossStartEdge() {
        return mOrientation == VERTICAL ? getPaddingLeft() : getPaddingTop();
    }

    int crossSpace() {
        return mOrientation == VERTICAL ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    int majorStart(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedTop(v) - lp.topMargin : getDecoratedLeft(v) - lp.leftMargin;
    }

    int majorEnd(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedBottom(v) + lp.bottomMargin
                : getDecoratedRight(v) + lp.rightMargin;
    }

    int majorMeasured(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin
                : getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin;
    }

    int crossMeasured(View v) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        return mOrientation == VERTICAL ? getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin
                : getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin;
    }

    void place(View v, int majorStart, int crossStart, int majorSize, int crossSize) {
        if (mOrientation == VERTICAL) {
            layoutDecoratedWithMargins(v, crossStart, majorStart, crossStart + crossSize, majorStart + majorSize);
        } else {
            layoutDecoratedWithMargins(v, majorStart, crossStart, majorStart + majorSize, crossStart + crossSize);
        }
    }

    private void offsetChildren(int d) {
        if (mOrientation == VERTICAL) {
            offsetChildrenVertical(d);
        } else {
            offsetChildrenHorizontal(d);
        }
    }

    // ---- layout ----

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            mAnchorPosition = 0;
            mAnchorOffset = 0;
            mPendingPosition = RecyclerView.NO_POSITION;
            return;
        }
        prepareRows(state);
        int start = startEdge();
        int end = endEdge();

        // The first item still shown keeps its place, even when items were added or removed above.
        View anchorView = null;
        int pendingView = -1;
        for (RecyclerView.ViewHolder holder : recycler.mScrap) {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || position >= count) {
                continue;
            }
            if (majorEnd(holder.itemView) > start && (anchorView == null || position < getPosition(anchorView))) {
                anchorView = holder.itemView;
            }
            if (position == mPendingPosition) {
                pendingView = majorStart(holder.itemView) >= start && majorEnd(holder.itemView) <= end ? 1 : 0;
            }
        }
        int anchorPosition = anchorView != null ? getPosition(anchorView) : Math.min(mAnchorPosition, count - 1);
        int anchorEdge = anchorView != null ? majorStart(anchorView) : start + mAnchorOffset;
        boolean alignEnd = false;
        boolean pending = mPendingPosition != RecyclerView.NO_POSITION && pendingView != 1;
        if (pending) {
            // Scrolling to an item not fully shown: it comes in at the edge it lies beyond.
            int target = Math.min(mPendingPosition, count - 1);
            alignEnd = anchorView != null && target > anchorPosition;
            anchorPosition = target;
            anchorEdge = alignEnd ? end : start;
        }
        mPendingPosition = RecyclerView.NO_POSITION;

        int rowStart = rowStartFor(anchorPosition);
        if (rowStart != anchorPosition && anchorView != null && !pending) {
            anchorEdge = majorStart(anchorView);
        }
        layoutRow(recycler, rowStart, rowEndFor(rowStart), anchorEdge, alignEnd);
        fillAndFix(recycler, state);
        recycleOutside(recycler);
        rememberAnchor();
    }

    /**
     * Fills the room before and after the shown rows, then closes a gap at either end by moving
     * the items; returns how far they moved towards the end (negative: towards the start).
     */
    private int fillAndFix(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        int start = startEdge();
        int end = endEdge();
        int shift = 0;
        fill(recycler, count, start, end);
        int[] bounds = bounds();
        // bounds: first position, first edge, last position, last edge
        if (bounds[2] == count - 1 && bounds[3] < end) {
            int gap = end - bounds[3];
            if (bounds[0] == 0) {
                gap = Math.min(gap, Math.max(0, start - bounds[1]));
            }
            if (gap > 0) {
                offsetChildren(gap);
                shift += gap;
                fill(recycler, count, start, end);
                bounds = bounds();
            }
        }
        if (bounds[0] == 0 && bounds[1] > start) {
            int gap = bounds[1] - start;
            offsetChildren(-gap);
            shift -= gap;
            fill(recycler, count, start, end);
        }
        return shift;
    }

    private void fill(RecyclerView.Recycler recycler, int count, int start, int end) {
        int[] b = bounds();
        int first = rowStartFor(b[0]);
        int firstEdge = b[1];
        int lastEnd = rowEndFor(rowStartFor(b[2]));
        int lastEdge = b[3];
        while (lastEdge < end && lastEnd < count) {
            int rowEnd = rowEndFor(lastEnd);
            lastEdge += layoutRow(recycler, lastEnd, rowEnd, lastEdge, false);
            lastEnd = rowEnd;
        }
        while (firstEdge > start && first > 0) {
            int rowStart = rowStartFor(first - 1);
            firstEdge -= layoutRow(recycler, rowStart, first, firstEdge, true);
            first = rowStart;
        }
    }

    private int[] bounds() {
        int first = Integer.MAX_VALUE;
        int firstEdge = Integer.MAX_VALUE;
        int last = -1;
        int lastEdge = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getPosition(child);
            first = Math.min(first, position);
            last = Math.max(last, position);
            firstEdge = Math.min(firstEdge, majorStart(child));
            lastEdge = Math.max(lastEdge, majorEnd(child));
        }
        return new int[]{first, firstEdge, last, lastEdge};
    }

    private void recycleOutside(RecyclerView.Recycler recycler) {
        int start = startEdge();
        int end = endEdge();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (majorEnd(child) <= start || majorStart(child) >= end) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    private void rememberAnchor() {
        View first = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (first == null || getPosition(child) < getPosition(first)) {
                first = child;
            }
        }
        if (first != null) {
            mAnchorPosition = rowStartFor(getPosition(first));
            mAnchorOffset = majorStart(first) - startEdge();
        }
    }

    /** The first shown row and its offset, so a new list with the same items opens scrolled alike. */
    @Override
    public android.os.Parcelable onSaveInstanceState() {
        rememberAnchor();
        android.os.Bundle state = new android.os.Bundle();
        state.putInt("anchorPosition", mAnchorPosition);
        state.putInt("anchorOffset", mAnchorOffset);
        return state;
    }

    @Override
    public void onRestoreInstanceState(android.os.Parcelable state) {
        if (state instanceof android.os.Bundle) {
            mAnchorPosition = ((android.os.Bundle) state).getInt("anchorPosition");
            mAnchorOffset = ((android.os.Bundle) state).getInt("anchorOffset");
            requestLayout();
        }
    }

    // ---- scrolling ----

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    private int scrollBy(int d, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || d == 0) {
            return 0;
        }
        prepareRows(state);
        offsetChildren(-d);
        int shift = fillAndFix(recycler, state);
        recycleOutside(recycler);
        rememberAnchor();
        return d + shift;
    }

    @Override
    boolean canScrollFurther(int direction) {
        if (getChildCount() == 0) {
            return false;
        }
        int[] b = bounds();
        if (direction < 0) {
            return b[0] > 0 || b[1] < startEdge();
        }
        return b[2] < getItemCount() - 1 || b[3] > endEdge();
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    /** Brings the item into view like scrollToPosition; the move is not animated. */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        scrollToPosition(position);
    }

    // ---- shown items ----

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    public int findLastCompletelyVisibleItemPosition() {
        return findVisible(false, true);
    }

    private int findVisible(boolean first, boolean completely) {
        int start = startEdge();
        int end = endEdge();
        int found = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childStart = mOrientation == VERTICAL ? child.getTop() : child.getLeft();
            int childEnd = mOrientation == VERTICAL ? child.getBottom() : child.getRight();
            boolean shown = completely ? childStart >= start && childEnd <= end : childEnd > start && childStart < end;
            if (!shown) {
                continue;
            }
            int position = getPosition(child);
            if (found == RecyclerView.NO_POSITION || (first ? position < found : position > found)) {
                found = position;
            }
        }
        return found;
    }
}
