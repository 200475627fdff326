/*
 * Binds the rows of a notifications cursor to a RecyclerView. Each row shows the "message" column
 * and the elapsed time since "published_at". A row whose "nx_url" is not empty opens the intent
 * IntentBuilder builds from it. The cursor is supplied from outside and replaced through
 * swapCursor; the adapter never closes it.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

/**
 * The event's notifications from a cursor over the notifications table: the message and how long
 * ago it was published; a notification with a link opens it when tapped.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Not closed here; swapCursor only swaps the reference.
     */
    private Cursor cursor;

    public NotificationsAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /** Shows the rows of the new cursor; the old one is left to its owner (the loader). */
    public void swapCursor(Cursor newCursor) {
        // Passing the same cursor again skips the refresh.
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as no rows, so nothing is bound from it.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // If the position cannot be reached, the row keeps its previous contents.
        if (!cursor.moveToPosition(position)) {
            return;
        }
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
        // The stored published_at string is parsed into a date, then shown as elapsed time.
        holder.time.setText(DateUtility.getElapsedTimeInSmartFormat(
                DateUtility.stringToDate(cursor.getString(cursor.getColumnIndex("published_at")))));
        final String url = cursor.getString(cursor.getColumnIndex("nx_url"));
        // A null listener for rows without a link clears any listener left from a recycled row.
        holder.itemView.setOnClickListener(TextUtils.isEmpty(url) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);
                // If no intent can be built from the url, the tap does nothing.
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Looks up both text views once per created row, not on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView message;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            message = (TextView) view.findViewById(R.id.notification_message);
            time = (TextView) view.findViewById(R.id.notification_time);
        }
    }
}
