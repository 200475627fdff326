// Stand-in for the maker's OSS library view com.cvent.oss.android.uicomponents.MultiRingedSpinner:
// a busy indicator of three rings whose arcs turn at different speeds while the view is shown.
package com.cvent.oss.android.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class MultiRingedSpinner extends View {

    private static final int RINGS = 3;
    /** Degrees per second of the outer ring; each inner ring turns faster the other way. */
    private static final float SPEED = 180f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public MultiRingedSpinner(Context context) {
        this(context, null);
    }

    public MultiRingedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / (RINGS * 4f);
        paint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + size / 2f;
        float cy = getPaddingTop() + size / 2f;
        float seconds = SystemClock.uptimeMillis() / 1000f;
        for (int ring = 0; ring < RINGS; ring++) {
            float radius = size / 2f - stroke / 2f - ring * stroke * 2f;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            float direction = ring % 2 == 0 ? 1f : -1f;
            float start = (direction * seconds * SPEED * (1 + ring * 0.5f)) % 360f;
            paint.setAlpha(255 - ring * 60);
            canvas.drawArc(oval, start, 270f, false, paint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
