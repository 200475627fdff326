// Stand-in for android.support.design.widget.Snackbar (support library design), written for this
// project from its callers: a short message shown in a bar along the bottom of the screen's
// content, taken away again when its time is up.
package android.support.design.widget;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final long SHORT_MILLIS = 1500;
    private static final long LONG_MILLIS = 2750;

    private final ViewGroup mTargetParent;
    private final TextView mView;
    private final int mDuration;
    private final Runnable mDismiss = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mTargetParent = parent;
        mDuration = duration;
        mView = new TextView(parent.getContext());
        mView.setText(text);
        mView.setTextColor(Color.WHITE);
        mView.setBackgroundColor(0xFF323232);
        mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                parent.getResources().getDisplayMetrics()));
        mView.setPadding(padding + padding / 2, padding, padding + padding / 2, padding);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. "
                    + "Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /** The screen's content frame above the view, or else the outermost frame layout. */
    private static ViewGroup findSuitableParent(View view) {
        // Only frame layouts stop this search here, whereas the support library returns the first
        // CoordinatorLayout it meets before looking further for the content frame.
        ViewGroup fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    return (ViewGroup) current;
                }
                fallback = (ViewGroup) current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    /**
     * The bar is added and removed at once, with no slide animation and no queue, so two bars
     * shown together overlap; in the support library one manager shows one snackbar at a time and
     * animates it in and out.
     */
    public void show() {
        if (mView.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            mTargetParent.addView(mView, lp);
        }
        mView.removeCallbacks(mDismiss);
        if (mDuration != LENGTH_INDEFINITE) {
            mView.postDelayed(mDismiss, mDuration == LENGTH_SHORT ? SHORT_MILLIS
                    : mDuration == LENGTH_LONG ? LONG_MILLIS : mDuration);
        }
    }

    public void dismiss() {
        mView.removeCallbacks(mDismiss);
        if (mView.getParent() == mTargetParent) {
            mTargetParent.removeView(mView);
        }
    }
}
