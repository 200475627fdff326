/*
 * Inflates one row layout per view holder, and the ViewHolder keeps references to its name, time,
 * presenters and divider views. bindViewHolder fills those views from the session at the row's
 * position. The list is held by reference, so both the row count and the last-row check follow its
 * current size. The one shared click listener can tell rows apart only by the session oid stored
 * as each row's tag.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

/**
 * Binds a list of sessions (subsessions, related sessions, sessions a person presents at): name,
 * time in the event's time zone and presenters; tapping a row opens that session's detail.
 */
public class SessionRowDataBinder extends RecyclerViewDataBinder<SessionRowDataBinder.ViewHolder> {

    /**
     * Kept as given, not copied; if it changes, the adapter must be notified before rows are
     * rebound.
     */
    private final List<SessionRow> sessions;
    /**
     * A single instance serves every row; the row's tag is the only per-row data it receives.
     */
    private final View.OnClickListener clickListener = new DetailRowClickListener("activities");

    public SessionRowDataBinder(RecyclerViewDataBindAdapter adapter, List<SessionRow> sessions) {
        super(adapter);
        this.sessions = sessions;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_session, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        SessionRow row = sessions.get(position);
        holder.name.setText(row.getName());
        // Both ends are needed; a session with only a start hides the time line. Rows are
        // recycled, so each branch sets visibility, or a reused row would keep the previous
        // session's state.
        if (row.getStartDatetime() != null && row.getEndDatetime() != null) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(DateUtility.formatDisplayableStartAndEndDate(row.getStartDatetime(),
                    row.getEndDatetime(), Event.getSelectedEventTimeZone()));
        } else {
            holder.time.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(row.getPresenterList())) {
            holder.presenters.setVisibility(View.VISIBLE);
            holder.presenters.setText(row.getPresenterList());
        } else {
            holder.presenters.setVisibility(View.GONE);
        }
        // The last row has no divider.
        holder.divider.setVisibility(position == sessions.size() - 1 ? View.GONE : View.VISIBLE);
        holder.itemView.setTag(row.getOid());
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView time;
        TextView presenters;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.view_session_detail_session_row_name);
            time = (TextView) itemView.findViewById(R.id.view_session_detail_session_row_time);
            presenters = (TextView) itemView.findViewById(R.id.view_session_detail_session_row_presenters);
            divider = itemView.findViewById(R.id.view_session_detail_session_row_divider);
        }
    }
}
