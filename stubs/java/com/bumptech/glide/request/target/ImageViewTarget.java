// Stand-in for Glide's com.bumptech.glide.request.target.ImageViewTarget: shows the placeholder,
// the loaded resource (through the request's transition, if any) or the error drawable in an
// ImageView.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;

public abstract class ImageViewTarget<Z> implements Target<Z>, Transition.ViewAdapter {

    protected final ImageView view;

    public ImageViewTarget(ImageView view) {
        this.view = view;
    }

    @Override
    public ImageView getView() {
        return view;
    }

    @Override
    public Drawable getCurrentDrawable() {
        return view.getDrawable();
    }

    @Override
    public void setDrawable(Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        setDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        setDrawable(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        setDrawable(placeholder);
    }

    /**
     * Glide also starts an Animatable resource such as a GIF and stops it on clear; this stub
     * never does.
     */
    @Override
    public void onResourceReady(Z resource, Transition<? super Z> transition) {
        if (transition == null || !transition.transition(resource, this)) {
            setResource(resource);
        }
    }

    protected abstract void setResource(Z resource);
}
