/*
 * Loads images from file paths at a reduced size and turns them upright according to their EXIF
 * orientation tag. getSizedBitmap reads the image bounds first, picks a power-of-two sample size
 * with calculateInSampleSize and decodes. It then passes the result and the angle from getRotation
 * to getRotatedBitmap. Rotation runs through a RenderScript kernel and falls back to a Matrix
 * rotation in memory when RenderScript throws. Both paths recycle the input bitmap once a rotated
 * copy exists, so callers must use only the returned bitmap. normalizeImageRotation applies the
 * same steps and writes the upright image back over the source file.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.rs.ScriptC_rotator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.MemoryChecker;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper class for transforming bitmaps: sizing them and rotating them according to
 * their EXIF orientation.
 */
public class BitmapTransformer {
    private static final String TAG = BitmapTransformer.class.getSimpleName();

    /**
     * Maps the EXIF orientation tag to degrees; flipped and transposed orientations, a missing tag
     * and an unreadable file all give 0, so those images are left as decoded.
     */
    private static int getRotation(String path) {
        ExifInterface exif;
        int rotation = 0;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    // No rotation - just return.
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                    break;
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "decodeBitmap", String.format("Unable to determine rotation of image at %s", path));
        }
        return rotation;
    }

    private static Bitmap getRotatedBitmap(Bitmap unrotatedBitmap, int rotation) {
        // Returns the very same instance for 0, so nothing is copied or recycled.
        if (rotation == 0) {
            return unrotatedBitmap;
        }

        try {
            // A RenderScript context is created for each rotation, using the application context
            // rather than an activity.
            RenderScript rs = RenderScript.create(ApplicationDelegate.getContext());

            ScriptC_rotator rotator = new ScriptC_rotator(rs);
            rotator.set_inWidth(unrotatedBitmap.getWidth());
            rotator.set_inHeight(unrotatedBitmap.getHeight());
            int newWidth = unrotatedBitmap.getWidth();
            int newHeight = unrotatedBitmap.getHeight();
            Bitmap.Config config = unrotatedBitmap.getConfig();
            // Wraps the source pixels for script access without mipmaps; the kernel reads them
            // through the inImage global set below, together with the input width and height.
            Allocation allocationIn = Allocation.createFromBitmap(rs, unrotatedBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            rotator.set_inImage(allocationIn);

            // Width and height are swapped for the output of 90 and 270 degrees, kept for 180.
            Bitmap rotatedBitmap = rotation == 180 ? Bitmap.createBitmap(newWidth, newHeight, config) : Bitmap.createBitmap(newHeight, newWidth, config);
            Allocation allocationOut = Allocation.createFromBitmap(rs, rotatedBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Only 90, 180 and 270 reach this switch, since getRotation produces nothing else and
            // 0 returned early.
            switch (rotation) {
                case 90:
                    rotator.forEach_rotate_270_clockwise(allocationOut, allocationOut);
                    break;
                case 180:
                    rotator.forEach_rotate_180(allocationOut, allocationOut);
                    break;
                case 270:
                    rotator.forEach_rotate_90_clockwise(allocationOut, allocationOut);
                    break;
            }
            // Copies the kernel output back into the Java bitmap; until this call the rotated
            // pixels exist only in the allocation.
            allocationOut.copyTo(rotatedBitmap);
            // The input is recycled only once rotation has succeeded, so the fallback below
            // still receives a usable bitmap.
            unrotatedBitmap.recycle();
            rs.destroy();
            return rotatedBitmap;
        } catch (Exception ex) {
            // Fall back to rotating in memory
            CCLogger.warn(TAG, "getRotatedBitmap", "Renderscript Error - " + ex.getMessage());
            // Any exception, including RenderScript being unavailable on the device, lands here
            // and the rotation is retried with a Matrix.
            return rotateBitmapInMemory(unrotatedBitmap, rotation);
        }
    }

    private static Bitmap rotateBitmapInMemory(Bitmap unrotatedBitmap, int rotation) {
        try {
            // Checks there is room for a bitmap of the source's dimensions before creating the
            // rotated copy; when the check throws MemoryCheckError, the image is returned
            // unrotated rather than risking the allocation.
            MemoryChecker.canAllocateBitmap(unrotatedBitmap.getWidth(), unrotatedBitmap.getHeight());
        } catch (MemoryChecker.MemoryCheckError memoryCheckError) {
            CCLogger.warn(TAG, "getRotatedBitmap", "Unable to rotate bitmap - " + memoryCheckError.getMessage());
            return unrotatedBitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // createBitmap with the rotation matrix yields a new bitmap whose width and height are
        // swapped for 90 and 270; filter true smooths the resampled pixels.
        Bitmap rotatedBitmap = Bitmap.createBitmap(unrotatedBitmap, 0, 0, unrotatedBitmap.getWidth(), unrotatedBitmap.getHeight(), matrix, true);
        unrotatedBitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * A null Uri gives null; otherwise the file path resolved by ImageFilePath is preferred, and
     * the Uri's own path component is used when that is empty.
     */
    public static String getPathForGalleryImage(Context context, Uri inputUri) {
        if (inputUri == null) return null;

        final String path = ImageFilePath.getPath(context, inputUri);
        if (!TextUtils.isEmpty(path)) return path;

        return inputUri.getPath();
    }

    private static Bitmap getSizedBitmap(String path, int requestedWidth, int requestedHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Bitmap bitmap = null;
        // Detect image dimensions
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is allocated.
        BitmapFactoryInstrumentation.decodeFile(path, bitmapOptions);

        // Scale the image
        if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, requestedWidth, requestedHeight);
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOptions.inJustDecodeBounds = false;
            // The EXIF angle is read before the full decode because BitmapFactory does not apply
            // orientation tags, so the decoded pixels are still in their stored orientation.
            int rotation = getRotation(path);

            bitmap = BitmapFactoryInstrumentation.decodeFile(path, bitmapOptions);
            bitmap = getRotatedBitmap(bitmap, rotation);
        }

        // Null when the bounds could not be read, for example when the file is missing or is not
        // an image.
        return bitmap;
    }

    public static Bitmap getSizedBitmap(String path) {
        // Limits the decode to 2048 by 1536 before subsampling.
        return getSizedBitmap(path, 2048, 1536);
    }

    public static Bitmap getThumbnail(Uri path) {
        // Targets 200 by 200, but the result is only subsampled by a power of two, not scaled to
        // that exact size.
        return path == null ? null : getSizedBitmap(path.toString(), 200, 200);
    }

    public static Bitmap getThumbnail(String path) {
        return getSizedBitmap(path, 200, 200);
    }

    /**
     * Worked example: for an 8000 x 6000 image and limits of 2048 x 1536, the halves are 4000 and
     * 3000. Both exceed the limits at 1, so the size becomes 2. At 2, halfHeight gives 1500, which
     * is not above 1536, so the loop stops. The result is 2 and a 4000 x 3000 decode. An image
     * within both limits keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requestedHeight || width > requestedWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requestedHeight
                    && (halfWidth / inSampleSize) > requestedWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap getBitmapWithFixedDeviceWidth(String path) {
        // Reads the default display's size in pixels through the application context.
        Display display = ((WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return getSizedBitmap(path, size.x, Integer.MAX_VALUE);
    }

    public static void normalizeImageRotation(String filePath, int xSize, int ySize) {
        int rotation = getRotation(filePath);
        // Files that are already upright are left untouched, which avoids a lossy re-encode.
        if (rotation == 0) {
            return;
        }
        // xSize and ySize bound the decode, so the rewritten file can be smaller than the
        // original.
        Bitmap bitmap = getSizedBitmap(filePath, xSize, ySize);
        if (bitmap == null) {
            return;
        }

        FileOutputStream out = null;
        try {
            // The decoded bitmap already holds the pixels before this stream truncates the same
            // file. Bitmap.compress writes no EXIF data, so the saved JPEG carries no orientation
            // tag that could be applied again.
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException ioException) {
            CCLogger.error(TAG, "normalizeImageRotation", "failed to save camera picture", ioException);
            return;
        }
    }

}
