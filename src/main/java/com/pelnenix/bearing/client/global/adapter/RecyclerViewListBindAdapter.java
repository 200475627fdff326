package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RecyclerViewDataBindAdapter} whose sections follow each other in the order they were
 * added; the view type of a row is the index of its binder.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {

    private final List<RecyclerViewDataBinder> binders = new ArrayList<RecyclerViewDataBinder>();

    /** Appends the binders, in their order, after those already added. */
    public void addAllBinder(List<? extends RecyclerViewDataBinder> dataSet) {
        // Binders already added keep their view types, since types are indexes and new binders go
        // at the end.
        binders.addAll(dataSet);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder binder : binders) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // first ends just past binder i's rows. With counts 2 and 3, rows 0-1 are type 0 and rows
        // 2-4 are type 1.
        int first = 0;
        for (int i = 0; i < binders.size(); i++) {
            first += binders.get(i).getItemCount();
            if (position < first) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("no row " + position + " in " + getItemCount());
    }

    @Override
    public RecyclerViewDataBinder getDataBinder(int viewType) {
        // viewType must be an index given by getItemViewType.
        return binders.get(viewType);
    }

    /**
     * A binder that is not in the list gives RecyclerView.NO_POSITION.
     */
    @Override
    public int getPosition(RecyclerViewDataBinder binder, int binderPosition) {
        int index = binders.indexOf(binder);
        if (index < 0) {
            return RecyclerView.NO_POSITION;
        }
        // Adds the rows of every earlier section. With counts 2 and 3, row 1 of the second binder
        // is list row 3.
        int position = binderPosition;
        for (int i = 0; i < index; i++) {
            position += binders.get(i).getItemCount();
        }
        return position;
    }

    @Override
    public int getBinderPosition(int position) {
        // Subtracts each earlier section's count. With counts 2 and 3, list row 3 becomes row 1 of
        // the second binder. A binder with 0 rows never matches.
        int binderPosition = position;
        for (RecyclerViewDataBinder binder : binders) {
            int count = binder.getItemCount();
            if (binderPosition < count) {
                return binderPosition;
            }
            binderPosition -= count;
        }
        throw new IndexOutOfBoundsException("no row " + position + " in " + getItemCount());
    }

    /**
     * A binder's row count may change with its data, which moves the rows after it, so the whole
     * list is refreshed.
     */
    @Override
    public void notifyBinderDataSetChanged(RecyclerViewDataBinder binder) {
        notifyDataSetChanged();
    }
}
