// Stand-in for android.support.v4.widget.CursorAdapter (Android support library v4), written from this project's callers.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

/** The framework's CursorAdapter under the support library's name: binds a cursor's rows to list views. */
public abstract class CursorAdapter extends android.widget.CursorAdapter {
    @Deprecated
    public CursorAdapter(Context context, Cursor c) {
        super(context, c);
    }

    public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public CursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
