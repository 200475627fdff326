package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor list cut into sections: a header row (the given layout, its text in
 * list_header_title) goes before each run of rows sharing the value of the group column. The rows
 * are expected sorted by that column. Headers are not selectable.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final int headerLayout;
    private final int groupColumn;

    /** For each list position: the section name for a header, or null for a cursor row. */
    private final List<String> headers = new ArrayList<String>();
    /** For each list position: the cursor position of the row, or -1 for a header. */
    private final List<Integer> rows = new ArrayList<Integer>();

    public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int groupColumn) {
        // Flags 0 means no auto-requery and no content observer, so sections are rebuilt only here
        // and in swapCursor.
        super(context, cursor, 0);
        this.headerLayout = headerLayout;
        this.groupColumn = groupColumn;
        buildSections(cursor);
    }

    /** The header text for a section value. */
    public String formatGroup(String section) {
        return section;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Sections are rebuilt before the swap because super.swapCursor notifies the list, which
        // then reads getCount and the rows.
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    private void buildSections(Cursor cursor) {
        headers.clear();
        rows.clear();
        // An empty or null cursor leaves no headers and no rows.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        String current = null;
        do {
            String group = cursor.getString(groupColumn);
            // The isEmpty test forces a first header even when the first group is null, because
            // current also starts null. Groups A, A, B give rows [-1, 0, 1, -1, 2].
            if (headers.isEmpty() || !equal(current, group)) {
                current = group;
                // A null group heads its section as "".
                headers.add(group == null ? "" : group);
                rows.add(-1);
            }
            headers.add(null);
            rows.add(cursor.getPosition());
        } while (cursor.moveToNext());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int getCount() {
        // No cursor means no rows, whatever was built before.
        return getCursor() == null ? 0 : rows.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public Object getItem(int position) {
        int row = rows.get(position);
        if (row < 0) {
            return headers.get(position);
        }
        return super.getItem(row);
    }

    @Override
    public long getItemId(int position) {
        int row = rows.get(position);
        // Header ids are negative and differ per header: a header at position 0 gets -1, at
        // position 3 gets -4.
        return row < 0 ? -1 - position : super.getItemId(row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int row = rows.get(position);
        if (row < 0) {
            // Reusing convertView is sound only because getItemViewType keeps header and item
            // views apart.
            View header = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
            TextView title = (TextView) header.findViewById(R.id.list_header_title);
            if (title != null) {
                title.setText(formatGroup(headers.get(position)));
            }
            return header;
        }
        // Rows are bound at their cursor position, not their list position.
        return super.getView(row, convertView, parent);
    }
}
