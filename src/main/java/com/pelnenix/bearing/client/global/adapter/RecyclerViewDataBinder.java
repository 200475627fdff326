package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One section of a {@link RecyclerViewDataBindAdapter}: it makes and binds the views of its own
 * rows, numbered from 0 within the section, with its own view holder type.
 */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder> {

    /**
     * The adapter the binder belongs to. It is told when this section changes.
     */
    private final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        this.dataBindAdapter = dataBindAdapter;
    }

    public abstract T newViewHolder(ViewGroup parent);

    /**
     * @param position the row within this binder's section, not within the whole list
     */
    public abstract void bindViewHolder(T holder, int position);

    /** The number of rows of this section; 0 hides it. */
    public abstract int getItemCount();

    /** Tells the adapter that this section's rows (and possibly their number) changed. */
    public final void notifyBinderDataSetChanged() {
        // The adapter decides how much of the list to refresh.
        dataBindAdapter.notifyBinderDataSetChanged(this);
    }
}
