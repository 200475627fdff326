package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * Orientation of photos taken by a camera.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    private ImageUtils() {
    }

    /**
     * How far clockwise the photo at path must be turned to stand upright, from its EXIF
     * orientation: 0, 90, 180 or 270 (0 when it has none or cannot be read).
     */
    public static int getBitmapRotation(String path) {
        try {
            // A photo without the tag counts as normal (0).
            int orientation = new ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Normal and the mirrored orientations give 0: only turning is handled, not
                // flipping.
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            CCLogger.warn(TAG, "getBitmapRotation", "cannot read orientation of " + path + ": " + e);
            return 0;
        }
    }

    /** A copy of bitmap turned degrees clockwise; bitmap itself is left as it is. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the turned pixels; e.g. a 400x300 bitmap turned 90 gives 300x400. With
        // 0 degrees on an immutable bitmap, createBitmap may return bitmap itself.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
