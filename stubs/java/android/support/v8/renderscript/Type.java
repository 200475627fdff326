// Stand-in for android.support.v8.renderscript.Type of the support library (not served by any
// reachable registry): the width and height of a two-dimensional Allocation.
package android.support.v8.renderscript;

public class Type {
    private final int mX;
    private final int mY;

    Type(int x, int y) {
        mX = x;
        mY = y;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
