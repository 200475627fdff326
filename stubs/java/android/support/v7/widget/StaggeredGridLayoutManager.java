// Stand-in for android.support.v7.widget.StaggeredGridLayoutManager (support library
// recyclerview-v7), written for this project from its callers: the code uses only its item
// LayoutParams and their full-span flag (set on items an adapter binds); the manager itself is
// never made, so it is not here.
package android.support.v7.widget;

import android.view.ViewGroup;

public class StaggeredGridLayoutManager {

    private StaggeredGridLayoutManager() {
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        private boolean mFullSpan;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        /** Whether the item takes a whole row of a staggered grid. */
        public void setFullSpan(boolean fullSpan) {
            mFullSpan = fullSpan;
        }
    }
}
