package com.pelnenix.bearing.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Camera photos are turned upright from their EXIF orientation (through the rotator script).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapRotationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An 8x4 photo, red on its left half and blue on its right, with the given orientation. */
    private String photo(int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                bitmap.setPixel(x, y, x < 4 ? Color.RED : Color.BLUE);
            }
        }
        File file = folder.newFile("photo" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    @Test
    public void photosAreTurnedUprightFromTheirOrientation() throws Exception {
        // 90: a quarter turn clockwise, so the left (red) half comes on top.
        String path = photo(ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(90, ImageUtils.getBitmapRotation(path));
        Bitmap turned = BitmapTransformer.getSizedBitmap(path);
        assertEquals(4, turned.getWidth());
        assertEquals(8, turned.getHeight());
        assertTrue(isRed(turned.getPixel(1, 1)));
        assertTrue(isBlue(turned.getPixel(1, 6)));

        // 270: a quarter turn anticlockwise, so the red half goes to the bottom.
        turned = BitmapTransformer.getSizedBitmap(photo(ExifInterface.ORIENTATION_ROTATE_270));
        assertEquals(4, turned.getWidth());
        assertTrue(isBlue(turned.getPixel(1, 1)));
        assertTrue(isRed(turned.getPixel(1, 6)));

        // 180: a half turn keeps the size and swaps the halves.
        turned = BitmapTransformer.getSizedBitmap(photo(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(8, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertTrue(isBlue(turned.getPixel(1, 1)));
        assertTrue(isRed(turned.getPixel(6, 1)));

        // An upright photo is left as it is.
        String upright = photo(ExifInterface.ORIENTATION_NORMAL);
        assertEquals(0, ImageUtils.getBitmapRotation(upright));
        assertTrue(isRed(BitmapTransformer.getSizedBitmap(upright).getPixel(1, 1)));
    }
}
