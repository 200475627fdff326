package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

/**
 * Paginated horizontal scroll view UI.  Scrolling between pages behaves consistently.
 */
public class LaunchAreaPaginationView extends HorizontalScrollView {

    private static boolean DEBUG = false;

    int totalPages = 0;
    int startPage = 1;
    int pageActive = 0 ; // first page

    private int childWidth = 0;

    // Handles the view's dimensions being nil during certain events
    boolean scrollNeeded = true;

    // Detects fling gestures to move between pages.
    protected final GestureDetector gestureDetector;

    /**
     * This interface is designed to inform objects which might be interested in the Pagination
     * Layout process.
     */
    public interface PaginationLayoutDelegate {
        /**
         * Inform the delegate that the layout has completed.
         * @param view The LaunchAreaPaginationView that finished its layout.
         */
        void didFinishLayout(LaunchAreaPaginationView view);

        /**
         * Inform the delegate that the scroll position has been changed.  This can be initiated
         * by a scroll action or in response to a call to {@link #scrollToPage(int, boolean)}.
         * @param view The LaunchAreaPaginationView that reports the changes.
         */
        void onScrollChanged(LaunchAreaPaginationView view);
    }

    protected WeakReference<PaginationLayoutDelegate> delegate;

    /**
     * Create a new LaunchAreaPaginationView.
     * @param context
     * @param attrs An optional AttributeSet to retrieve view attributes from.
     */
    public LaunchAreaPaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector =  new GestureDetector(context, new PaginationFlingListener());

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean gestureConsumed = gestureDetector.onTouchEvent(event);
                // Only an unconsumed touch release or cancel snaps to a page; a handled fling has
                // already moved the view. Only a release or cancel is claimed; other events go on
                // to the scroll view so dragging still works.
                if (!gestureConsumed && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    int scrollX = v.getScrollX();
                    int width = v.getMeasuredWidth();
                    // Rounds to the nearest page by its centre, e.g. width 400 and scrollX 250
                    // gives middle 450 and page 1, so the view snaps to 400. A zero measured width
                    // would make this a divide by zero.
                    int middle = scrollX + width / 2;
                    pageActive = middle / width;
                    int scrollTo = width * pageActive;
                    LaunchAreaPaginationView.this.smoothScrollTo(scrollTo, 0);
                    return true;
                }
                return gestureConsumed && event.getAction() == MotionEvent.ACTION_UP;
            }
        });
    }

    /**
     * Jump to the given page of the ScrollView.
     * @param page The zero-indexed page to jump to.
     * @param animate Should jumping to the scroll position be animated or not?
     * @return was the scroll successful?
     */
    public boolean scrollToPage(int page, boolean animate) {
        if (DEBUG) CCLogger.log(this.getClass(), "scrollToPage", "page "+page);
        boolean scrolled=false;
        int width = getMeasuredWidth();
        // Page 0 maps to x = 0 and page 2 at width 400 maps to x = 800. No clamping is done here,
        // so the scroll view limits out-of-range positions itself.
        int xPos = page * width;

        // The result is true only when the target lies more than one width past the start and the
        // width exceeds childWidth. The scroll itself is issued either way.
        if (xPos > width && width > childWidth) {
            scrolled = true;
        }

        if (DEBUG) CCLogger.log(this.getClass(), "scrollToPage", "scrolling to "+xPos+" of "+getMaxScrollAmount());

        if (animate) {
            smoothScrollTo(xPos, 0);
        } else {
            scrollTo(xPos, 0);
        }
        return scrolled;
    }


    private DashboardLayout dashboardLayout;
    private DashboardLayout getDashboardLayout() {
        if (this.dashboardLayout == null) {
            this.dashboardLayout = (DashboardLayout) findViewById(R.id.cc_event_guide_launcher_button_area);
        }
        return dashboardLayout;
    }


    /**
     * Get the active page.
     * @return zero-indexed page
     */
    public int getActivePage() {
        return pageActive;
    }

    /**
     * Set the start page.
     * @param startPage The start page.
     */
    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    /**
     * Set the total number of pages to the given total.
     * @param total The total number of pages.
     */
    protected void setTotalPages(int total) {
        this.totalPages = total;
    }

    /**
     * Get the total number of pages in this LaunchAreaPaginationView.
     * @return The total number of pages.
     */
    public int getTotalPages() {
        return totalPages;
    }

    /**
     * Set the delegate to the given PaginationLayoutDelegate.  This is stored as a weak reference.
     * @param delegate The delegate to keep weak reference to.
     */
    public void setDelegate(PaginationLayoutDelegate delegate) {
        this.delegate = new WeakReference<PaginationLayoutDelegate>(delegate);
    }

    /**
     * Get the Delegate.  Will be null if the delegate was not set or the wrapped object no
     * longer exists.
     * @return The PaginationLayoutDelegate for this view.
     */
    public PaginationLayoutDelegate getDelegate() {
        return delegate == null ? null : delegate.get();
    }

    /**
     * Override onSizeChanged to make necessary UI event responses.
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Request a new layout once the size change has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Respond to scrolling changes by letting the delegate know.
     * @param scrollX x position after scrolling has completed.
     * @param scrollY y position after scrolling has completed.
     * @param oldScrollX x position before changes occurred.
     * @param oldScrollY y position before the changes occurred.
     */
    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        // The weak reference can clear at any time, so the delegate is looked up again instead of
        // reused.
        if (getDelegate() != null) {
            getDelegate().onScrollChanged(this);
        }
    }

    /**
     * Override onLayout to restore the active page and notify the delegate.
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollNeeded) {
            // The restore is retried on every layout until scrollToPage reports success, because
            // the width can still be zero early on.
            if (scrollToPage(this.pageActive, false)) {
                scrollNeeded = false;
            }
        }

        // The delegate is notified after every layout, whether or not the page was restored.
        if (getDelegate() != null) {
            getDelegate().didFinishLayout(this);
        }
    }

    /**
     * Handle updating the total pages when the width changes.
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        refreshTotalPages();
    }

    /**
     * Do the work to refresh the total number of pages for this ScrollView.
     */
    protected void refreshTotalPages() {
        // Before the first layout the width is zero, so the page count stays unchanged until a
        // real size exists.
        if (getWidth() == 0) {
            return;
        }

        // The page count comes from the DashboardLayout child, found by id and cached on first
        // use.
        setTotalPages(getDashboardLayout().getPages());

        if (DEBUG) {
            CCLogger.log(this.getClass().getSimpleName()+":calculated "+totalPages+" total pages ("+
                    childWidth+" / "+getWidth()+")");
        }
    }

    /**
     * This advances the page view back and stops if it reaches the start.
     */
    public void scrollToPrevious() {
        if (DEBUG) CCLogger.log(this.getClass().getSimpleName() + ":Scroll view will go back a page");

        // The active page never drops below 0, so scrolling back from the first page re-scrolls to
        // x = 0.
        pageActive = pageActive > 0 ? pageActive - 1 : 0;

        int width = getWidth();
        int newPos = pageActive * width;

        smoothScrollTo(newPos, 0);
    }

    /**
     * This advances the page view forward and stops if it reaches the end.
     */
    public void scrollToNext() {
        if (DEBUG) CCLogger.log(this.getClass().getSimpleName() + ":Scroll view will go forward a page");
        int width = getWidth();
        int newPos = (pageActive + 1) * width;
        // If the current offset is already behind the next page's start by more than one width,
        // the move is refused. For example, width 400 on page 0 at scrollX 0 gives remaining 400,
        // which is allowed.
        float remaining = newPos - this.getScrollX();
        // The last zero-indexed page is totalPages - 1, so no move goes past it.
        if (remaining > width || pageActive >= totalPages - 1) {
            // Stay at the current position when the next page can't be reached
            smoothScrollTo(this.getScrollX(), 0);
            return;
        }
        smoothScrollTo(newPos, 0);
        // The page index increases only after the scroll starts. A refused move leaves it
        // unchanged.
        pageActive++;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.activePage = pageActive;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState. Any other Parcelable type
        // throws ClassCastException.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());

        // Only the page index is restored. onLayout then scrolls to it, because scrollNeeded is
        // still true.
        pageActive = ss.activePage;
    }


    /**
     * Fling listener that moves this view to the next or previous page.
     */
    private class PaginationFlingListener extends AFlingListener {

        @Override
        public void next() {
            scrollToNext();
        }

        @Override
        public void previous() {
            scrollToPrevious();
        }
    }

    /**
     * Specifies a SaveState class that can be put in a Bundle to save the state of the View using
     * the standard android View state markup.
     */
    public static class SavedState extends BaseSavedState {
        int activePage = 0;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            // Fields must be read in the same order writeToParcel wrote them: parent state first,
            // then activePage.
            super(in);
            this.activePage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(activePage);
        }

        @Override
        public String toString() {
            return super.toString()+"activePage = "+activePage;
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
