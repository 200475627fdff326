// Stand-in for Glide's com.bumptech.glide.request.transition.DrawableCrossFadeTransition: fades the
// loaded drawable in over what the view showed before.
package com.bumptech.glide.request.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class DrawableCrossFadeTransition implements Transition<Drawable> {

    private final int duration;

    public DrawableCrossFadeTransition(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean transition(Drawable current, ViewAdapter adapter) {
        Drawable previous = adapter.getCurrentDrawable();
        if (previous == null) {
            previous = new ColorDrawable(Color.TRANSPARENT);
        }
        TransitionDrawable fade = new TransitionDrawable(new Drawable[]{previous, current});
        // Always on here; Glide's default leaves it off, keeping the old image opaque under the
        // fade.
        fade.setCrossFadeEnabled(true);
        fade.startTransition(duration);
        adapter.setDrawable(fade);
        return true;
    }
}
