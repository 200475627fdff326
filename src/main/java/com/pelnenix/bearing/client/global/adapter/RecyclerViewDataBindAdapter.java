package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter made of sections ({@link RecyclerViewDataBinder}s): each view type
 * belongs to one binder, which makes and binds the views of that type.
 */
public abstract class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The binder that makes the views of the view type. */
    public abstract RecyclerViewDataBinder getDataBinder(int viewType);

    /** The row of the list where the binder's row binderPosition is shown. */
    public abstract int getPosition(RecyclerViewDataBinder binder, int binderPosition);

    /** The row within its binder of the list's row position. */
    public abstract int getBinderPosition(int position);

    /** Called by a binder whose rows changed. */
    public abstract void notifyBinderDataSetChanged(RecyclerViewDataBinder binder);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type belongs to one binder, which makes holders of its own type.
        return getDataBinder(viewType).newViewHolder(parent);
    }

    /**
     * A holder's view type is that of the binder that made it, so the unchecked call gets the
     * holder type the binder expects.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds with the row within the binder's section, not the list position.
        getDataBinder(holder.getItemViewType()).bindViewHolder(holder, getBinderPosition(position));
    }
}
