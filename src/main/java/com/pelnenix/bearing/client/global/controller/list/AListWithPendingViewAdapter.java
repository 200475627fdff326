package com.pelnenix.bearing.client.global.controller.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.model.list.IModel;

/**
 * A model adapter whose list ends with a pending (loading) row while its model is loading. The
 * pending row is the one past the model's items; it has no item, is not enabled and is not
 * recycled with the item rows.
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    public AListWithPendingViewAdapter() {
    }

    /** True while there is a model and it is loading. */
    protected boolean isPending() {
        IModel model = getModel();
        return model != null && model.isLoading();
    }

    /** Whether the position is the pending row. */
    protected boolean isPendingPosition(int position) {
        // super.getCount() is the model's item count, so the pending row is the index just past
        // the last item. For example, with 10 items it is row 10.
        return isPending() && position == super.getCount();
    }

    /** A new pending row for the list. */
    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
    }

    @Override
    public int getCount() {
        // One extra row only while loading. When the load ends the count drops back, and the
        // delegate callbacks refresh the list.
        return super.getCount() + (isPending() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingPosition(position) ? null : super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE keeps the list from recycling the pending view into item rows.
        return isPendingPosition(position) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : super.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the pending row is disabled, so the list asks isEnabled row by row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingPosition(position) && super.isEnabled(position);
    }
}
