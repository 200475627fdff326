// Stand-in for android.support.v4.content.ContextCompat (Android support library v4), written from this project's callers.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Resource look-ups by context, handed to the framework (every supported API level has them). */
public class ContextCompat {
    protected ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        // Context.getColor needs API 23; the real class falls back below it.
        return context.getColor(id);
    }
}
