// Stand-in for android.support.v7.widget.DefaultItemAnimator (support library recyclerview-v7),
// written for this project: the animator a recycler view starts with. In this stand-in item
// changes show at once (see RecyclerView.ItemAnimator).
package android.support.v7.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
}
