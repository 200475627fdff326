// Stand-in for Glide's com.bumptech.glide.RequestBuilder: one load being set up, of a model (a URL
// or path string, a Uri, a File, a resource id, bytes) as a Drawable or a Bitmap, then started
// into an ImageView or another Target.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> {

    final RequestManager manager;
    final Class<TranscodeType> transcodeClass;
    Object model;
    private TransitionOptions<?, ? super TranscodeType> transitionOptions;

    RequestBuilder(RequestManager manager, Class<TranscodeType> transcodeClass) {
        this.manager = manager;
        this.transcodeClass = transcodeClass;
    }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
        this.transitionOptions = options;
        return this;
    }

    /**
     * Loads into the view, in place of any load already going into it. Without fitCenter() or
     * centerCrop(), the view's scale type chooses the fit.
     */
    @SuppressWarnings("unchecked")
    public Target<TranscodeType> into(ImageView view) {
        if (getFit() == Fit.UNSET) {
            ImageView.ScaleType scaleType = view.getScaleType();
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                centerCrop();
            } else if (scaleType == ImageView.ScaleType.FIT_CENTER || scaleType == ImageView.ScaleType.FIT_START
                    || scaleType == ImageView.ScaleType.FIT_END || scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                // CENTER_INSIDE gets fitCenter here, which may scale a small image up; Glide uses
                // centerInside there, which never does.
                fitCenter();
            }
        }
        ImageViewTarget<?> target = transcodeClass == Bitmap.class
                ? new BitmapImageViewTarget(view)
                : new DrawableImageViewTarget(view);
        return into((Target<TranscodeType>) target);
    }

    public <Y extends Target<TranscodeType>> Y into(Y target) {
        Engine.get().start(this, target);
        return target;
    }

    Transition<? super TranscodeType> transitionOrNull() {
        if (isDontAnimate() || transitionOptions == null) {
            return null;
        }
        return transitionOptions.getTransition();
    }
}
