// Stand-in for android.support.constraint.ConstraintLayout (constraint-layout library), written for
// this project: places each child by its layout_constraint* attributes, against the parent, a
// sibling or a Guideline. A side held on both ends is centred by its bias, or stretched when its
// size is 0dp; a side held on one end sits at that end; a free side sits at the start. Chains are
// packed at their held end.
package android.support.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        int count = getChildCount();

        // Widths first: a child's height can depend on its width (wrapping text).
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int room = widthMode == MeasureSpec.UNSPECIFIED ? 0 : widthSize - hPadding - lp.leftMargin - lp.rightMargin;
            child.measure(wrapSpec(lp.width, room, widthMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = Math.max(getSuggestedMinimumWidth(), contentExtent(true) + hPadding);
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }
        solve(true, width);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int room = heightMode == MeasureSpec.UNSPECIFIED ? 0 : heightSize - vPadding - lp.topMargin - lp.bottomMargin;
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, lp.mRight - lp.mLeft), MeasureSpec.EXACTLY),
                    wrapSpec(lp.height, room, heightMode));
        }
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = Math.max(getSuggestedMinimumHeight(), contentExtent(false) + vPadding);
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        solve(false, height);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getMeasuredHeight() != lp.mBottom - lp.mTop) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, lp.mRight - lp.mLeft), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, lp.mBottom - lp.mTop), MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    /** A fixed size is kept; wrap_content and 0dp are measured within the room, if any. */
    private static int wrapSpec(int dimension, int room, int parentMode) {
        if (dimension >= 0) {
            return MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY);
        }
        if (parentMode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(Math.max(0, room), MeasureSpec.AT_MOST);
    }

    /**
     * The room the children need along one axis when the layout wraps them: the larger of the
     * biggest child with its margins and the far edge of what is placed from the start.
     */
    private int contentExtent(boolean horizontal) {
        int extent = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int size = horizontal ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                    : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            extent = Math.max(extent, size);
        }
        // Place with the far edge unbounded, then see how far the start-placed children reach.
        solve(horizontal, -1);
        int start = horizontal ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int far = horizontal ? lp.mRight + lp.rightMargin : lp.mBottom + lp.bottomMargin;
            if (far != Integer.MAX_VALUE && far > start) {
                extent = Math.max(extent, far - start);
            }
        }
        return extent;
    }

    /**
     * Works out every child's start and end along one axis. size is the layout's size on that
     * axis, or -1 while it is unknown: then the far parent edge does not hold anything.
     */
    private void solve(boolean horizontal, int size) {
        int count = getChildCount();
        int parentStart = horizontal ? getPaddingLeft() : getPaddingTop();
        int parentEnd = size < 0 ? -1 : size - (horizontal ? getPaddingRight() : getPaddingBottom());
        SparseArray<View> byId = new SparseArray<>();
        boolean[] done = new boolean[count];
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ((LayoutParams) child.getLayoutParams()).mResolvedFlags &= horizontal ? ~1 : ~2;
            if (child.getId() != View.NO_ID) {
                byId.put(child.getId(), child);
            }
        }
        int remaining = count;
        boolean relaxed = false;
        while (remaining > 0) {
            boolean progress = false;
            for (int i = 0; i < count; i++) {
                if (done[i]) {
                    continue;
                }
                View child = getChildAt(i);
                if (place(child, horizontal, parentStart, parentEnd, byId, relaxed)) {
                    done[i] = true;
                    remaining--;
                    progress = true;
                }
            }
            // Each chain is packed towards its held end in this stub. The library spreads a chain
            // by default and follows its chain style attribute.
            if (!progress) {
                if (relaxed) {
                    // Only cycles are left: put them at the start.
                    for (int i = 0; i < count; i++) {
                        if (!done[i]) {
                            View child = getChildAt(i);
                            setSpan(child, horizontal, parentStart, parentStart + measured(child, horizontal));
                            done[i] = true;
                        }
                    }
                    remaining = 0;
                }
                // A chain holds its members to each other: next round, a side whose anchor is not
                // placed yet lets go.
                relaxed = true;
            } else {
                relaxed = false;
            }
        }
    }

    private static int measured(View child, boolean horizontal) {
        if (child.getVisibility() == GONE || child instanceof Guideline) {
            return 0;
        }
        return horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
    }

    private static void setSpan(View child, boolean horizontal, int start, int end) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (horizontal) {
            lp.mLeft = start;
            lp.mRight = end;
        } else {
            lp.mTop = start;
            lp.mBottom = end;
        }
    }

    private static final int UNRESOLVED = Integer.MIN_VALUE;

    /** The position of the side of the anchor a constraint names, or UNRESOLVED. */
    private int anchorPosition(int anchorId, boolean toStartSide, boolean horizontal, int parentStart,
                               int parentEnd, SparseArray<View> byId, View self) {
        if (anchorId == LayoutParams.PARENT_ID) {
            if (toStartSide) {
                return parentStart;
            }
            return parentEnd < 0 ? UNRESOLVED : parentEnd;
        }
        View anchor = byId.get(anchorId);
        if (anchor == null || anchor == self) {
            return UNRESOLVED;
        }
        LayoutParams alp = (LayoutParams) anchor.getLayoutParams();
        if (!alp.isResolved(horizontal)) {
            return UNRESOLVED;
        }
        if (horizontal) {
            return toStartSide ? alp.mLeft : alp.mRight;
        }
        return toStartSide ? alp.mTop : alp.mBottom;
    }

    private boolean place(View child, boolean horizontal, int parentStart, int parentEnd,
                          SparseArray<View> byId, boolean relaxed) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (child instanceof Guideline) {
            return placeGuideline((Guideline) child, lp, horizontal, parentStart, parentEnd);
        }
        int startTarget;
        int endTarget;
        int startMargin;
        int endMargin;
        int sizeSpec;
        float bias;
        if (horizontal) {
            startTarget = resolve(lp.leftToLeft, lp.leftToRight, true, parentStart, parentEnd, byId, child);
            endTarget = resolve(lp.rightToLeft, lp.rightToRight, true, parentStart, parentEnd, byId, child);
            startMargin = lp.leftMargin;
            endMargin = lp.rightMargin;
            sizeSpec = lp.width;
            bias = lp.horizontalBias;
        } else {
            startTarget = resolve(lp.topToTop, lp.topToBottom, false, parentStart, parentEnd, byId, child);
            endTarget = resolve(lp.bottomToTop, lp.bottomToBottom, false, parentStart, parentEnd, byId, child);
            startMargin = lp.topMargin;
            endMargin = lp.bottomMargin;
            sizeSpec = lp.height;
            bias = lp.verticalBias;
        }
        boolean startHeld = startTarget != NONE;
        boolean endHeld = endTarget != NONE;
        boolean startWaiting = startTarget == UNRESOLVED;
        boolean endWaiting = endTarget == UNRESOLVED;
        if (startWaiting || endWaiting) {
            if (!relaxed || (startWaiting && endWaiting)) {
                return false;
            }
            if (startWaiting) {
                startHeld = false;
            }
            if (endWaiting) {
                endHeld = false;
            }
        }
        boolean gone = child.getVisibility() == GONE;
        int size = measured(child, horizontal);
        int start;
        int end;
        if (startHeld && endHeld) {
            int from = startTarget + (gone ? 0 : startMargin);
            int to = endTarget - (gone ? 0 : endMargin);
            if (sizeSpec == 0 && !gone) {
                start = from;
                end = Math.max(from, to);
            } else {
                start = from + Math.round((to - from - size) * bias);
                end = start + size;
            }
        } else if (endHeld) {
            end = endTarget - (gone ? 0 : endMargin);
            start = end - size;
        } else {
            start = (startHeld ? startTarget : parentStart) + (gone ? 0 : startMargin);
            end = start + size;
        }
        setSpan(child, horizontal, start, end);
        lp.setResolved(horizontal);
        return true;
    }

    private static final int NONE = Integer.MAX_VALUE;

    /** One side's target: NONE when the side holds to nothing, UNRESOLVED while its anchor is unplaced. */
    private int resolve(int toStartOf, int toEndOf, boolean horizontal, int parentStart, int parentEnd,
                        SparseArray<View> byId, View self) {
        if (toStartOf != LayoutParams.UNSET) {
            return anchorPosition(toStartOf, true, horizontal, parentStart, parentEnd, byId, self);
        }
        if (toEndOf != LayoutParams.UNSET) {
            return anchorPosition(toEndOf, false, horizontal, parentStart, parentEnd, byId, self);
        }
        return NONE;
    }

    private boolean placeGuideline(Guideline guideline, LayoutParams lp, boolean horizontal, int parentStart,
                                   int parentEnd) {
        // A vertical guideline is a line across the width; a horizontal one across the height.
        boolean acrossThisAxis = (lp.orientation == LayoutParams.VERTICAL) == horizontal;
        int position;
        if (!acrossThisAxis) {
            position = parentStart;
        } else if (lp.guideBegin != LayoutParams.UNSET) {
            position = parentStart + lp.guideBegin;
        } else if (parentEnd < 0) {
            // The far edge is not known yet while wrapping: the line does not hold anything.
            position = parentStart;
        } else if (lp.guideEnd != LayoutParams.UNSET) {
            position = parentEnd - lp.guideEnd;
        } else if (lp.guidePercent >= 0) {
            position = parentStart + Math.round((parentEnd - parentStart) * lp.guidePercent);
        } else {
            position = parentStart;
        }
        setSpan(guideline, horizontal, position, position);
        lp.setResolved(horizontal);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.mLeft, lp.mTop, lp.mRight, lp.mBottom);
        }
    }

    // ---- layout params ----

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;

        public int leftToLeft = UNSET;
        public int leftToRight = UNSET;
        public int rightToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;
        public int guideBegin = UNSET;
        public int guideEnd = UNSET;
        public float guidePercent = UNSET;
        public int orientation = UNSET;

        int mLeft;
        int mTop;
        int mRight;
        int mBottom;
        int mResolvedFlags;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ConstraintLayout_Layout);
            // Start and end are read as left and right: the layouts here are left to right.
            leftToLeft = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintLeft_toLeftOf,
                    anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintStart_toStartOf, UNSET));
            // When a left attribute and a start attribute are both set, the left one wins in this
            // stub. In the library, start and end constraints override left and right.
            leftToRight = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintLeft_toRightOf,
                    anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintStart_toEndOf, UNSET));
            rightToLeft = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintRight_toLeftOf,
                    anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintEnd_toStartOf, UNSET));
            rightToRight = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintRight_toRightOf,
                    anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintEnd_toEndOf, UNSET));
            // This stub reads no baseline, dimension ratio, chain style, goneMargin or min and max
            // size attributes, so such constraints have no effect here. The library honours all of
            // them.
            topToTop = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintTop_toTopOf, UNSET);
            topToBottom = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintTop_toBottomOf, UNSET);
            bottomToTop = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintBottom_toTopOf, UNSET);
            bottomToBottom = anchor(a, R.styleable.ConstraintLayout_Layout_layout_constraintBottom_toBottomOf, UNSET);
            horizontalBias = a.getFloat(R.styleable.ConstraintLayout_Layout_layout_constraintHorizontal_bias, 0.5f);
            verticalBias = a.getFloat(R.styleable.ConstraintLayout_Layout_layout_constraintVertical_bias, 0.5f);
            guideBegin = a.getDimensionPixelOffset(R.styleable.ConstraintLayout_Layout_layout_constraintGuide_begin, UNSET);
            guideEnd = a.getDimensionPixelOffset(R.styleable.ConstraintLayout_Layout_layout_constraintGuide_end, UNSET);
            guidePercent = a.getFloat(R.styleable.ConstraintLayout_Layout_layout_constraintGuide_percent, UNSET);
            orientation = a.getInt(R.styleable.ConstraintLayout_Layout_android_orientation, UNSET);
            a.recycle();
        }

        /** A sibling's id, PARENT_ID for "parent", or the fallback when the attribute is absent. */
        private static int anchor(TypedArray a, int index, int fallback) {
            if (!a.hasValue(index)) {
                return fallback;
            }
            int id = a.getResourceId(index, UNSET);
            return id != UNSET ? id : a.getInt(index, PARENT_ID);
        }

        boolean isResolved(boolean horizontal) {
            return (mResolvedFlags & (horizontal ? 1 : 2)) != 0;
        }

        void setResolved(boolean horizontal) {
            mResolvedFlags |= horizontal ? 1 : 2;
        }
    }
}
