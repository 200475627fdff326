// Stand-in for android.support.v7.widget.SimpleItemAnimator (support library recyclerview-v7),
// written for this project from its callers: keeps whether changed items are to be animated
// (changes show at once in the RecyclerView stand-in either way).
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {

    private boolean mSupportsChangeAnimations = true;

    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        mSupportsChangeAnimations = supportsChangeAnimations;
    }
}
