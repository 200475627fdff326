/*
 * Binds the rows of an attendee search cursor to RecyclerView rows through data binding. Each bind
 * reads an Attendee from the cursor row and gives the binding an AttendeeListItemViewModel plus
 * the picker view model as click handler. The row count is zero while the cursor is null or closed
 * or the search term is empty. Any change of cursor or term refreshes the whole list.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;

/**
 * The attendees found by the picker's search, one row each; tapping a row picks the attendee.
 * Nothing is listed while there is no search term.
 */
public class AttendeesSearchRecyclerAdapter extends RecyclerView.Adapter<AttendeesSearchRecyclerAdapter.AttendeeViewHolder> {

    private Cursor cursor;
    private final AttendeePickerViewModel clickHandler;
    /**
     * Starts empty, so no rows are shown until setSearchTerm gives a non-empty term.
     */
    private String searchTerm = "";

    public AttendeesSearchRecyclerAdapter(Cursor cursor, AttendeePickerViewModel clickHandler) {
        this.cursor = cursor;
        this.clickHandler = clickHandler;
    }

    /**
     * The caller (the loader) owns the cursor and closes it.
     */
    public void swapCursor(Cursor cursor) {
        // Always refreshes, even when the same cursor is passed again.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public void setSearchTerm(String searchTerm) {
        // The row count depends on the term, so a change must refresh the list; a null term also
        // counts as empty.
        this.searchTerm = searchTerm;
        notifyDataSetChanged();
    }

    @Override
    public AttendeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AttendeesListItemBinding binding = AttendeesListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new AttendeeViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(AttendeeViewHolder holder, int position) {
        // A new Attendee is read from the cursor row on every bind.
        if (cursor.moveToPosition(position)) {
            holder.bind(SyncObject.newItem(Attendee.class, cursor));
        }
    }

    @Override
    public int getItemCount() {
        // Only reaching a count above zero leads to onBindViewHolder, so the bind needs no null
        // check of its own.
        if (cursor == null || cursor.isClosed() || TextUtils.isEmpty(searchTerm)) {
            return 0;
        }
        return cursor.getCount();
    }

    class AttendeeViewHolder extends RecyclerView.ViewHolder {
        private final AttendeesListItemBinding binding;

        AttendeeViewHolder(AttendeesListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(Attendee attendee) {
            binding.setViewModel(AttendeeListItemViewModel.newInstance(attendee));
            // All rows share the one picker view model as click handler.
            binding.setClickHandler(clickHandler);
            // Applies the bindings now rather than on the next frame, so a recycled row does not
            // briefly show the previous attendee.
            binding.executePendingBindings();
        }
    }
}
