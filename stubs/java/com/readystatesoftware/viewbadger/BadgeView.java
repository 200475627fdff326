// Stand-in for the android-viewbadger library's com.readystatesoftware.viewbadger.BadgeView: a
// small rounded count label at the top right corner of a target view. The target is wrapped in a
// new FrameLayout (taking its place and layout in its parent) that holds the target and the badge;
// the badge stays hidden until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private final View target;
    private final GradientDrawable background = new GradientDrawable();
    private int badgeMargin;
    private boolean applied = false;

    /**
     * @param attachToTarget true to wrap the target at once; false to wait for the first show()
     */
    public BadgeView(Context context, View target, boolean attachToTarget) {
        super(context);
        this.target = target;
        float density = getResources().getDisplayMetrics().density;
        badgeMargin = Math.round(5 * density);
        int padding = Math.round(5 * density);
        setPadding(padding, 0, padding, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        background.setCornerRadius(8 * density);
        background.setColor(Color.rgb(204, 0, 0));
        setBackground(background);
        setVisibility(View.GONE);
        if (attachToTarget && target != null) {
            applyToTarget();
        }
    }

    private void applyToTarget() {
        if (applied) {
            return;
        }
        applied = true;
        FrameLayout container = new FrameLayout(getContext());
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            parent.removeView(target);
            if (params != null) {
                parent.addView(container, index, params);
            } else {
                parent.addView(container, index);
            }
        } else if (params != null) {
            container.setLayoutParams(params);
        }
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, badgeLayoutParams());
    }

    private FrameLayout.LayoutParams badgeLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        params.setMargins(0, badgeMargin, badgeMargin, 0);
        return params;
    }

    public View getTarget() {
        return target;
    }

    /** Distance in pixels of the badge from the target's top and right edges. */
    public void setBadgeMargin(int badgeMargin) {
        this.badgeMargin = badgeMargin;
        if (applied) {
            setLayoutParams(badgeLayoutParams());
        }
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        if (target != null) {
            applyToTarget();
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
