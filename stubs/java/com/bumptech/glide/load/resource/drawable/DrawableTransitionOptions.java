// Stand-in for Glide's com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions:
// transitions for drawables, the cross-fade.
package com.bumptech.glide.load.resource.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition;

public final class DrawableTransitionOptions extends TransitionOptions<DrawableTransitionOptions, Drawable> {

    private static final int DEFAULT_DURATION_MS = 300;

    public static DrawableTransitionOptions withCrossFade() {
        return withCrossFade(DEFAULT_DURATION_MS);
    }

    public static DrawableTransitionOptions withCrossFade(int duration) {
        return new DrawableTransitionOptions().crossFade(duration);
    }

    public DrawableTransitionOptions crossFade(int duration) {
        // One fixed transition; Glide makes one per load, with no fade for memory-cache hits.
        return transition(new DrawableCrossFadeTransition(duration));
    }
}
