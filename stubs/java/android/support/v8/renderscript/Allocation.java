// Stand-in for android.support.v8.renderscript.Allocation of the support library (not served by
// any reachable registry). Memory for script data: here a copy of a bitmap's ARGB pixels, which
// scripts read and write through copyTo/copyFrom and which copyTo(Bitmap) puts back in a bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    private final RenderScript mRS;
    private final Type mType;
    private final int[] mPixels;

    private Allocation(RenderScript rs, Type type) {
        mRS = rs;
        mType = type;
        mPixels = new int[type.getX() * type.getY()];
    }

    /** Makes an allocation of the bitmap's size holding a copy of its pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        rs.validate();
        Allocation allocation = new Allocation(rs, new Type(b.getWidth(), b.getHeight()));
        allocation.copyFrom(b);
        return allocation;
    }

    public Type getType() {
        return mType;
    }

    public void copyFrom(Bitmap b) {
        mRS.validate();
        checkSize(b);
        b.getPixels(mPixels, 0, mType.getX(), 0, 0, mType.getX(), mType.getY());
    }

    /** Writes the allocation's pixels into b, which must have the same size. */
    public void copyTo(Bitmap b) {
        mRS.validate();
        checkSize(b);
        b.setPixels(mPixels, 0, mType.getX(), 0, 0, mType.getX(), mType.getY());
    }

    /** Copies the pixels, row by row, as ARGB ints (the form a script works on). */
    public void copyFrom(int[] d) {
        mRS.validate();
        // No length check: a short array throws ArrayIndexOutOfBoundsException here, where the
        // library throws RSIllegalArgumentException.
        System.arraycopy(d, 0, mPixels, 0, mPixels.length);
    }

    public void copyTo(int[] d) {
        mRS.validate();
        System.arraycopy(mPixels, 0, d, 0, mPixels.length);
    }

    private void checkSize(Bitmap b) {
        if (b.getWidth() != mType.getX() || b.getHeight() != mType.getY()) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
    }

    public enum MipmapControl {
        MIPMAP_NONE
    }
}
