// Stand-in for android.databinding.adapters.ViewBindingAdapter of the data-binding runtime (not
// served by any reachable registry): the "android:paddingBottom" setter the bindings call.
package android.databinding.adapters;

import android.view.View;

public class ViewBindingAdapter {

    /** Sets the bottom padding from a pixel value, rounded as resource dimensions are. */
    public static void setPaddingBottom(View view, float paddingBottom) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                toPixelSize(paddingBottom));
    }

    private static int toPixelSize(float pixels) {
        int size = Math.round(pixels);
        if (size == 0 && pixels != 0) {
            // A nonzero dimension is never rounded away.
            return pixels > 0 ? 1 : -1;
        }
        return size;
    }
}
