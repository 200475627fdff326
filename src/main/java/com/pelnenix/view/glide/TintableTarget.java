package com.pelnenix.view.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.view.util.DrawableTintingUtil;

/**
 * Puts a loaded image into its view, tinted with a theme colour when the image is tintable (its
 * mid-gray becomes the colour). The colour is read from the view's resources when the image
 * arrives, so an event theme's colour wins over the app's.
 */
public class TintableTarget extends DrawableImageViewTarget {

    private final boolean tintable;
    private final int tintColorRes;

    public TintableTarget(ImageView view, boolean tintable, int tintColorRes) {
        super(view);
        this.tintable = tintable;
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // With no colour resource (0) or a null resource, the image is shown as loaded.
        if (tintable && tintColorRes != 0 && resource != null) {
            // mutate keeps the tint from reaching the same image shown elsewhere through shared
            // drawable state.
            resource = resource.mutate();
            DrawableTintingUtil.tintDrawable(resource, DrawableTintingUtil.MIDDLE_GRAY,
                    getView().getResources().getColor(tintColorRes));
        }
        super.onResourceReady(resource, transition);
    }
}
