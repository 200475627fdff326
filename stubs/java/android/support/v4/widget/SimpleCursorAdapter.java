// Stand-in for android.support.v4.widget.SimpleCursorAdapter (Android support library v4), written from this project's callers.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

/** The framework's SimpleCursorAdapter under the support library's name: maps cursor columns to views of a row layout. */
public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {
    public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
