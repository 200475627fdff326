// Stand-in for the ItemTouchHelperExtension library's
// com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension: horizontal swiping of RecyclerView
// items. An item that implements Extension slides at most by its action width and, let go past the
// callback's swipe threshold, stays open showing its actions until closeOpenedPreItem() or a touch
// on another item closes it; any other item swiped past the threshold is reported by onSwiped.
// Dragging items to new places is not offered. Offsets are applied through the callback's
// onChildDraw while the RecyclerView draws.
package com.loopeer.itemtouchhelperextension;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ItemTouchHelperExtension extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private static final int DIRECTION_FLAG_COUNT = 8;

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;

    private RecyclerView.ViewHolder candidate;
    private RecyclerView.ViewHolder selected;
    private RecyclerView.ViewHolder opened;
    private final List<RecyclerView.ViewHolder> closing = new ArrayList<>();
    private float downX;
    private float downY;
    private float startDX;
    private float dX;

    public ItemTouchHelperExtension(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            this.recyclerView.removeItemDecoration(this);
            this.recyclerView.removeOnItemTouchListener(this);
        }
        this.recyclerView = recyclerView;
        candidate = selected = opened = null;
        closing.clear();
        if (recyclerView != null) {
            touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(this);
        }
    }

    /** Slides the open item, if any, back shut. */
    public void closeOpenedPreItem() {
        if (opened != null) {
            close(opened);
            opened = null;
        }
    }

    private void close(RecyclerView.ViewHolder holder) {
        closing.add(holder);
        if (recyclerView != null) {
            recyclerView.invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = e.getX();
                downY = e.getY();
                View child = rv.findChildViewUnder(downX, downY);
                candidate = child != null ? rv.getChildViewHolder(child) : null;
                if (opened != null && candidate != opened) {
                    closeOpenedPreItem();
                }
                startDX = candidate != null && candidate == opened ? dX : 0f;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (candidate == null || selected != null) {
                    return selected != null;
                }
                float moveX = e.getX() - downX;
                float moveY = e.getY() - downY;
                if (Math.abs(moveX) <= touchSlop || Math.abs(moveX) <= Math.abs(moveY)) {
                    return false;
                }
                boolean toLeft = moveX < 0;
                if (candidate != opened && !swipeAllowed(candidate, toLeft)) {
                    return false;
                }
                selected = candidate;
                if (opened == selected) {
                    opened = null;
                }
                if (rv.getParent() != null) {
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                candidate = null;
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (selected == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dX = clamp(selected, startDX + e.getX() - downX);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishSwipe(e.getActionMasked() == MotionEvent.ACTION_CANCEL);
                rv.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * The body is empty here. In the support library's ItemTouchHelper, a parent that disallows
     * interception ends the swipe in progress. Here that request is ignored, so `selected` stays
     * set and the swipe goes on.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private int swipeFlags(RecyclerView.ViewHolder holder) {
        int flags = callback.getMovementFlags(recyclerView, holder);
        return (flags >> (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)) & 0xFF;
    }

    private boolean swipeAllowed(RecyclerView.ViewHolder holder, boolean toLeft) {
        int flags = swipeFlags(holder);
        return toLeft ? (flags & (LEFT | START)) != 0 : (flags & (RIGHT | END)) != 0;
    }

    private float reach(RecyclerView.ViewHolder holder) {
        return holder instanceof Extension ? ((Extension) holder).getActionWidth() : holder.itemView.getWidth();
    }

    private float clamp(RecyclerView.ViewHolder holder, float offset) {
        float reach = reach(holder);
        float min = swipeAllowed(holder, true) ? -reach : 0f;
        float max = swipeAllowed(holder, false) ? reach : 0f;
        return Math.max(min, Math.min(max, offset));
    }

    private void finishSwipe(boolean cancelled) {
        RecyclerView.ViewHolder holder = selected;
        selected = null;
        candidate = null;
        float reach = reach(holder);
        // Whether a swipe holds depends only on the distance moved against the threshold. The
        // support library's ItemTouchHelper also lets a fast fling count, using its swipe escape
        // velocity, but no velocity is tracked here.
        boolean past = !cancelled && reach > 0 && Math.abs(dX) >= callback.getSwipeThreshold(holder) * reach;
        if (!past) {
            dX = 0f;
            close(holder);
            return;
        }
        dX = dX < 0 ? -reach : reach;
        if (holder instanceof Extension) {
            opened = holder;
        } else {
            callback.onSwiped(holder, dX < 0 ? LEFT : RIGHT);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // An item being closed jumps back to offset 0 on the next draw and is cleared at once. The
        // support library's ItemTouchHelper instead animates it back before calling `clearView`.
        for (RecyclerView.ViewHolder holder : closing) {
            callback.onChildDraw(c, parent, holder, 0f, 0f, ACTION_STATE_SWIPE, false);
            callback.clearView(parent, holder);
        }
        closing.clear();
        if (opened != null && (opened.itemView.getParent() != parent || opened.getAdapterPosition() == RecyclerView.NO_POSITION)) {
            // The open item's view went to another place in the list: it closes.
            callback.onChildDraw(c, parent, opened, 0f, 0f, ACTION_STATE_SWIPE, false);
            callback.clearView(parent, opened);
            opened = null;
        }
        if (selected != null) {
            callback.onChildDraw(c, parent, selected, dX, 0f, ACTION_STATE_SWIPE, true);
        } else if (opened != null) {
            callback.onChildDraw(c, parent, opened, dX, 0f, ACTION_STATE_SWIPE, false);
        }
    }

    /** What the list's items may do: which way each can be swiped, and what a swipe does. */
    public abstract static class Callback {

        private static final ItemTouchUIUtil DEFAULT_UI_UTIL = new ItemTouchUIUtil() {
            @Override
            public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY,
                               int actionState, boolean isCurrentlyActive) {
                // This only moves the view. The support library's default on Android 5.0 and later
                // also raises the active item's elevation while it is being swiped, which is not
                // done here.
                view.setTranslationX(dX);
                view.setTranslationY(dY);
            }

            @Override
            public void clearView(View view) {
                view.setTranslationX(0f);
                view.setTranslationY(0f);
            }
        };

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ((swipeFlags | dragFlags) << (ACTION_STATE_IDLE * DIRECTION_FLAG_COUNT))
                    | (swipeFlags << (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT))
                    | (dragFlags << (ACTION_STATE_DRAG * DIRECTION_FLAG_COUNT));
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /** The part of its reach an item must be swiped for the swipe to hold. */
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return 0.5f;
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            DEFAULT_UI_UTIL.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            DEFAULT_UI_UTIL.clearView(viewHolder.itemView);
        }

        public ItemTouchUIUtil getDefaultUIUtil() {
            return DEFAULT_UI_UTIL;
        }
    }

    /** A Callback with fixed drag and swipe directions. */
    public abstract static class SimpleCallback extends Callback {

        private final int dragDirs;
        private final int swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return dragDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }
}
