// Stand-in for Glide's com.bumptech.glide.request.transition.Transition: how a loaded resource
// replaces what a view shows (for instance a cross-fade).
package com.bumptech.glide.request.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface Transition<R> {

    /** What a transition needs of the view it runs in. */
    interface ViewAdapter {
        View getView();

        Drawable getCurrentDrawable();

        void setDrawable(Drawable drawable);
    }

    /**
     * Shows current through the adapter; false when it did not, so the target sets it itself.
     */
    boolean transition(R current, ViewAdapter adapter);
}
