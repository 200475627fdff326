/*
 * A link movement method that catches the ActivityNotFoundException thrown when a tapped link
 * finds no activity to open it, and logs a warning instead of crashing.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Safe way to handle "ActivityNotFoundException – Activity class {com.pelnenix.bearing/com.android.internal.app.ChooserActivity"
 */
public class SafeLinkMovementMethod extends LinkMovementMethod{

    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            boolean result = super.onTouchEvent(widget, buffer, event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Clearing the selection on release drops the link highlight left after a tap.
                Selection.removeSelection(buffer);
            }
            return result;
        }
        catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, e.toString());
        }
        // Reached only after the exception, reporting the touch as not handled.
        return false;
    }
}
