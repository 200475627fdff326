package com.pelnenix.bearing.rs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rotator turns a photo as BitmapTransformer asks for its EXIF orientation: rotate_270_clockwise
 * (EXIF 90) a quarter turn clockwise, rotate_90_clockwise (EXIF 270) a quarter turn anticlockwise,
 * rotate_180 a half turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatorTest {

    /**
     * Six distinct colours, so each output position shows which input pixel it came from.
     */
    private static final int A = Color.RED, B = Color.GREEN, C = Color.BLUE, D = Color.YELLOW,
            E = Color.CYAN, F = Color.MAGENTA;

    /**
     * Runs one kernel over this 3x2 image the way BitmapTransformer does:
     * A B C
     * D E F
     */
    private static Bitmap rotate(String kernel) {
        Bitmap in = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // Row stride 3 equals the width, so the array holds the rows one after another: A B C,
        // then D E F.
        in.setPixels(new int[]{A, B, C, D, E, F}, 0, 3, 0, 0, 3, 2);
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ScriptC_rotator rotator = new ScriptC_rotator(rs);
        rotator.set_inWidth(3);
        rotator.set_inHeight(2);
        rotator.set_inImage(Allocation.createFromBitmap(rs, in, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT));
        // Quarter turns swap the sides, so 3x2 becomes 2x3. The half turn keeps 3x2.
        Bitmap out = kernel.equals("180") ? Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        Allocation aout = Allocation.createFromBitmap(rs, out, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The keys follow the kernel names, not the EXIF values: "270" runs rotate_270_clockwise,
        // which turns a quarter clockwise.
        switch (kernel) {
            // The source reaches the kernel through set_inImage. The output allocation is given
            // for both arguments.
            case "270": rotator.forEach_rotate_270_clockwise(aout, aout); break;
            case "90": rotator.forEach_rotate_90_clockwise(aout, aout); break;
            default: rotator.forEach_rotate_180(aout, aout); break;
        }
        // The kernel wrote into the allocation, so its pixels are copied back into the bitmap
        // before they are read.
        aout.copyTo(out);
        return out;
    }

    private static int[] pixels(Bitmap b) {
        // Row-major order, matching the layout of the expected arrays.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void turnsAsTheExifOrientationAsks() {
        // clockwise: D A / E B / F C
        assertEquals(java.util.Arrays.toString(new int[]{D, A, E, B, F, C}),
                java.util.Arrays.toString(pixels(rotate("270"))));
        // anticlockwise: C F / B E / A D
        assertEquals(java.util.Arrays.toString(new int[]{C, F, B, E, A, D}),
                java.util.Arrays.toString(pixels(rotate("90"))));
        // half turn: F E D / C B A
        assertEquals(java.util.Arrays.toString(new int[]{F, E, D, C, B, A}),
                java.util.Arrays.toString(pixels(rotate("180"))));
    }
}
