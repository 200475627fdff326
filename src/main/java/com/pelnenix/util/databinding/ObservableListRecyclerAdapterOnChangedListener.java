package com.pelnenix.util.databinding;

import android.databinding.ObservableList;
import android.support.v7.widget.RecyclerView;

/**
 * Passes each change of an observable list on to the RecyclerView adapter that shows it, as the
 * matching notify call, so only the changed rows are rebound.
 */
public class ObservableListRecyclerAdapterOnChangedListener<T> extends ObservableList.OnListChangedCallback<ObservableList<T>> {

    /**
     * The adapter is strongly referenced for as long as the list keeps this listener.
     */
    private final RecyclerView.Adapter<?> adapter;

    public ObservableListRecyclerAdapterOnChangedListener(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged(ObservableList<T> sender) {
        // onChanged gives no range, so every row is rebound.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemRangeChanged(ObservableList<T> sender, int positionStart, int itemCount) {
        // Positions are the list's own. The adapter must show the list one row per item, in the
        // same order.
        adapter.notifyItemRangeChanged(positionStart, itemCount);
    }

    @Override
    public void onItemRangeInserted(ObservableList<T> sender, int positionStart, int itemCount) {
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void onItemRangeMoved(ObservableList<T> sender, int fromPosition, int toPosition, int itemCount) {
        // RecyclerView moves one item at a time.
        if (itemCount == 1) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        } else {
            // Several moved items have no single notify call, so every row is rebound.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRangeRemoved(ObservableList<T> sender, int positionStart, int itemCount) {
        adapter.notifyItemRangeRemoved(positionStart, itemCount);
    }
}
