package com.pelnenix.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that limits its max lines so that only lines fitting entirely in the measured height are shown.
 *
 * The {@code TextView} onMeasure function accounts for its compound padding and checks to see if all lines can fit into
 * the available space. If they can't, a max number of lines is set so that only whole lines are displayed.
 */
public class WrapContentTextView extends TextView {
    /**
     * Saved at construction so each measure pass starts from the same limit rather than the
     * trimmed one.
     */
    final int originMaxLines;

    public WrapContentTextView(Context context) {
        super(context);
        originMaxLines = getMaxLines();
    }

    public WrapContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        originMaxLines = getMaxLines();
    }

    public WrapContentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        originMaxLines = getMaxLines();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Restore the original max lines so the text is re-evaluated against the new view size.
        setMaxLines(originMaxLines);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Checking if all of the text can fit in the available space (the measured height).
        final int measuredHeight = getMeasuredHeight();
        final int pad = getCompoundPaddingBottom() + getCompoundPaddingTop();
        final int contentHeight = measuredHeight - pad;
        final int lineCount = getLineCount();
        final int lineHeight = getLineHeight();

        // Calculate how many lines can fit within the measured height
        final int maxPossibleLines = (lineHeight > 0) ? (contentHeight / lineHeight) : Integer.MAX_VALUE;

        int maxLines = maxPossibleLines;

        // Check to see if the text lines can fit within the measured height.
        if (lineCount > maxLines) {
            if (maxPossibleLines > 0) {
                Rect bounds = new Rect();

                // Reduce the number of displayed lines until the bottom of the last line fits within the
                // content height.
                getLineBounds(maxLines - 1, bounds);
                // The pre-decrement in the test stops the loop once maxLines reaches 0, so
                // getLineBounds is not called with -1.
                while (bounds.bottom > contentHeight && --maxLines > 0) {
                    getLineBounds(maxLines - 1, bounds);
                }
            }
            // This can be 0 when no whole line fits, which shows no text.
            setMaxLines(maxLines);
        }

        // Calculate the height again based on the max line constraints.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
