package com.pelnenix.bearing.rs;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * The Java side of the rotator script: quarter and half turns of an image. Its globals are the
 * input image and size; each kernel fills every pixel of the output from the input pixel its name
 * maps it to. A kernel's name is that output-to-input mapping, so rotate_270_clockwise turns the
 * image a quarter turn clockwise and rotate_90_clockwise a quarter turn anticlockwise. The output
 * of a quarter turn is inHeight wide and inWidth high; of a half turn, as large as the input.
 */
public class ScriptC_rotator {

    private final RenderScript rs;
    private Allocation inImage;
    private int inWidth;
    private int inHeight;

    public ScriptC_rotator(RenderScript rs) {
        this.rs = rs;
    }

    public void set_inImage(Allocation inImage) {
        this.inImage = inImage;
    }

    public void set_inWidth(int inWidth) {
        this.inWidth = inWidth;
    }

    public void set_inHeight(int inHeight) {
        this.inHeight = inHeight;
    }

    /** Output (x, y) takes input (y, inHeight - 1 - x). */
    public void forEach_rotate_270_clockwise(Allocation ain, Allocation aout) {
        run(aout, Kernel.ROTATE_270_CLOCKWISE);
    }

    /** Output (x, y) takes input (inWidth - 1 - y, x). */
    public void forEach_rotate_90_clockwise(Allocation ain, Allocation aout) {
        run(aout, Kernel.ROTATE_90_CLOCKWISE);
    }

    /** Output (x, y) takes input (inWidth - 1 - x, inHeight - 1 - y). */
    public void forEach_rotate_180(Allocation ain, Allocation aout) {
        run(aout, Kernel.ROTATE_180);
    }

    private enum Kernel { ROTATE_270_CLOCKWISE, ROTATE_90_CLOCKWISE, ROTATE_180 }

    private void run(Allocation aout, Kernel kernel) {
        if (inImage == null) {
            throw new IllegalStateException("rotator: inImage is not set");
        }
        // inWidth and inHeight must be set to the input image's size before a kernel runs.
        int[] in = new int[inWidth * inHeight];
        inImage.copyTo(in);
        // The output size comes from aout: for a 4-wide, 3-high input, a quarter turn needs aout 3
        // wide and 4 high.
        int outWidth = aout.getType().getX();
        int outHeight = aout.getType().getY();
        int[] out = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int ix;
                int iy;
                switch (kernel) {
                    case ROTATE_270_CLOCKWISE:
                        // For a 4 by 3 input, output (0,0) takes input (0,2), the bottom-left
                        // pixel.
                        ix = y;
                        iy = inHeight - 1 - x;
                        break;
                    case ROTATE_90_CLOCKWISE:
                        ix = inWidth - 1 - y;
                        iy = x;
                        break;
                    default:
                        ix = inWidth - 1 - x;
                        iy = inHeight - 1 - y;
                        break;
                }
                // Output pixels that map outside the input keep 0, the int array's default.
                if (ix >= 0 && ix < inWidth && iy >= 0 && iy < inHeight) {
                    // Row-major: pixel (x, y) of a w-wide image is at y * w + x, so (2,1) of a
                    // 4-wide image is at 6.
                    out[y * outWidth + x] = in[iy * inWidth + ix];
                }
            }
        }
        aout.copyFrom(out);
    }
}
