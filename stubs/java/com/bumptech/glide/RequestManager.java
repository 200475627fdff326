// Stand-in for Glide's com.bumptech.glide.RequestManager: starts loads in a context and clears
// them from their targets.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.target.Target;

public class RequestManager {

    final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** A load of the model as a Drawable. */
    public RequestBuilder<Drawable> load(Object model) {
        return asDrawable().load(model);
    }

    public RequestBuilder<Drawable> asDrawable() {
        return new RequestBuilder<>(this, Drawable.class);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(this, Bitmap.class);
    }

    /** Cancels the target's load, if any, and tells the target it is cleared. */
    public void clear(Target<?> target) {
        Engine.get().clear(target);
    }

    /** Cancels the load into the view, if any, and clears the view. */
    public void clear(View view) {
        Engine.get().clear(view);
    }
}
