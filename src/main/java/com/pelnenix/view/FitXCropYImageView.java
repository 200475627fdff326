/*
 * Image view that scales its drawable to fill the padded width and shows only as much of the
 * image's height, from the top, as fits. onMeasure sizes the view from the offered width and the
 * drawable's aspect ratio, and setFrame then builds the image matrix from the measured size, so it
 * relies on measurement having run first. The MATRIX scale type set in each constructor is what
 * lets that matrix take effect.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitXCropYImageView extends ImageView {

    public FitXCropYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);    //required
    }

    public FitXCropYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public FitXCropYImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() == null) {
            // no bitmap set yet
            return super.setFrame(l, t, r, b);
        }
        // The content area the matrix maps into comes from the measured size minus padding, not
        // from the frame arguments.
        Matrix matrix = getImageMatrix();
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        float scale = (float) w / drawableWidth;
        RectF srcRect;
        RectF dstRect;
        // Both branches take the top h/scale rows at full drawable width and stretch them over w
        // by h. Example: w=1000, h=600 and a 500x800 drawable give scale 2 and a 500x300 source,
        // so the top 300 source rows fill the view at twice their size.
        if (drawableHeight * scale > h) {
            //crop y axis
            srcRect = new RectF(0, 0, drawableWidth, (float) h / scale);
            dstRect = new RectF(0, 0, w, h);
        } else {
            srcRect = new RectF(0, 0, drawableWidth, (float) h / scale);
            dstRect = new RectF(0, 0, w, h);
        }
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = this.getDrawable();

            // With nothing to show, the view takes no space.
            if(d == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float ratio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();

            // This is the height the image would have at the full offered width. For example,
            // width 1080 and a 1920x1080 drawable give a ratio of about 1.78 and a height of 607.
            int overWidth = (int) (width / ratio);

            // The offered height is kept unless it is unspecified or exceeds the aspect height, so
            // the view never grows taller than the image at full width.
            height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    || height > overWidth) ? overWidth : height;

            setMeasuredDimension(width, height);
        } catch (Exception e) {
            // Any exception thrown while measuring falls back to the default ImageView
            // measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
