/*
 * Draws the loaded image clipped to the largest circle centred in the view. When borderWidth is
 * positive, it then strokes a white ring just inside that circle's edge.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * LoadableImageView drawn as a circle (avatars), with an optional white ring of borderWidth
 * pixels around it.
 */
public class RoundedLoadableImageView extends LoadableImageView
{
    private final Path clip = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public RoundedLoadableImageView(Context context)
    {
        super(context);
        init();
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        // Restoring after the image removes the clip, so the ring drawn next is not cut off by it.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0)
        {
            // A stroke straddles its path, so the radius minus half the width keeps the whole ring
            // inside the circle: radius 30 with width 4 draws at 28, covering 26 to 30.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
