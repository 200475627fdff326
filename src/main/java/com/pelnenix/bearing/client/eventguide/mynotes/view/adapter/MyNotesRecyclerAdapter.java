/*
 * Holds a replaceable list of notes and shows each in Android's built-in two-line row. Each view
 * holder keeps the note it was last bound to. Its click handler uses that note to build an nx
 * detail URL for the note's entity and starts the matching screen.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notes, one row each: what the note is on, and the note. Tapping a row opens the
 * detail screen of what the note is on.
 */
public class MyNotesRecyclerAdapter extends RecyclerView.Adapter<MyNotesRecyclerAdapter.NoteViewHolder> {

    /**
     * Never null: it starts empty and swapData puts an empty list in place of null, so
     * getItemCount and onBindViewHolder need no null check.
     */
    private List<MyNote> data = new ArrayList<>();

    public void swapData(List<MyNote> notes) {
        // The caller's list is kept as given, not copied.
        this.data = notes != null ? notes : new ArrayList<MyNote>();
        // A full refresh, with no per-item change notifications.
        notifyDataSetChanged();
    }

    public List<MyNote> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 supplies the text1 and text2 views that the holder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    static class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView text;
        private MyNote note;

        NoteViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            text = (TextView) view.findViewById(android.R.id.text2);
            // The listener is set once per holder, but bind replaces note on every bind, so after
            // recycling a click opens the note the row now shows.
            view.setOnClickListener(this);
        }

        void bind(MyNote note) {
            this.note = note;
            title.setText(note.getTitle());
            text.setText(note.getText());
        }

        @Override
        public void onClick(View v) {
            // A note with no table name or oid has nothing to open, so the click does nothing.
            if (note == null || note.getEntityTableName() == null || note.getEntityOid() == null) {
                return;
            }
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://detail");
            builder.appendQueryParameter("tableName", note.getEntityTableName());
            builder.appendQueryParameter("oid", note.getEntityOid());
            Context context = v.getContext();
            context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, builder.toString()));
        }
    }
}
