package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Setters the data-binding classes call to put view-model values on views; colours come as
 * colour resource ids.
 */
public class DataBindingAdapters {

    /**
     * colorRes is a colour resource id, not a colour value; it is resolved against the view's
     * context.
     */
    public static void setTextViewTextColor(TextView view, int colorRes) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void setTextViewBackgroundColor(TextView view, int colorRes) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    /**
     * Takes any view, not only a button.
     */
    public static void setButtonEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    public static void setImageBitmap(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }
}
