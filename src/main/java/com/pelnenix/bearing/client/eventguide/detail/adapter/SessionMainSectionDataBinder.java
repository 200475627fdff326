/*
 * Fills the session header from a SessionDetailMainSection as a one-row section, and binds nothing
 * when that data is null. Text lines hide when empty, the image loads only when its URL changes,
 * and the parent link and location button open detail pages through the fragment's activity. The
 * capacity status code chooses the status line through capacityStatusText. Together with the
 * available schedule action, it also sets the schedule button's visibility and label through
 * setupButtonBar and scheduleButtonText. Button taps go through ButtonClick to the callback, which
 * is read from the data at tap time.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.glide.TintableTarget;

/**
 * Binds the single session header row: image, name, time, track, code, parent session, location
 * and capacity status, and the buttons, numbered for SessionDetailMainCallback: 0 note,
 * 1 reminder, 2 schedule, 3 bookmark. The buttons need My Stuff.
 *
 * Capacity status codes (Session.getCapacityStatus): 0 not scheduled, 1 full, 2 spot reserved,
 * 3 spots left to reserve, 4 and 7 request pending, 5 not open to this user, 6 scheduled.
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder> {

    /**
     * Used only to reach the host activity and start intents; open does nothing while the fragment
     * has no activity.
     */
    private final Fragment fragment;
    private final SessionDetailMainSection data;

    public SessionMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, Fragment fragment, SessionDetailMainSection data) {
        super(adapter);
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data == null) {
            return;
        }
        // With no URL the image view is hidden entirely; with one, the holder's loadedImageUrl
        // decides whether a load is needed.
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            holder.image.setVisibility(View.VISIBLE);
            if (!data.getImageUrl().equals(holder.loadedImageUrl)) {
                holder.loadedImageUrl = data.getImageUrl();
                ImageLoader.loadImage(new TintableTarget(holder.image.getImageView(), false, R.color.cc_medium_grey),
                        data.getImageUrl(), new ImageLoader.Options() {{
                            this.crossFade = true;
                        }});
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }

        setupTextView(holder.name, data.getSessionName());
        setupTextView(holder.time, data.getTime());
        setupTextView(holder.trackName, data.getTrackName());
        setupTextView(holder.code, data.getCodeName());
        // Parsed on every bind; an empty or unparsable value makes the track colour strip
        // transparent.
        holder.trackColor.setBackgroundColor(parseColor(data.getTrackColor()));

        // A subsession links to its parent session.
        if (!TextUtils.isEmpty(data.getParentName()) && !TextUtils.isEmpty(data.getParentOid())) {
            holder.parent.setVisibility(View.VISIBLE);
            // Both the parent name and the parent oid are needed; the name fills the "part of"
            // text and the oid builds the link.
            holder.parent.setText(holder.itemView.getContext().getString(R.string.session_detail_part_of, data.getParentName()));
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the URL from the section's table name and the parent oid; open
                    // ignores an empty URL.
                    open(NavigatorUrl.detailUrlWithTableNameAndOid(data.getTableName(), data.getParentOid()));
                }
            });
        } else {
            holder.parent.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getLocationName())) {
            holder.locationButton.setVisibility(View.VISIBLE);
            holder.locationButton.setText(data.getLocationName());
            // A location name without an oid is still shown, but as a disabled button with no
            // listener.
            boolean hasLocation = !TextUtils.isEmpty(data.getLocationOid());
            holder.locationButton.setEnabled(hasLocation);
            holder.locationButton.setOnClickListener(!hasLocation ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the map URL from a null table name and the location oid.
                    open(NavigatorUrl.detailMapUrlWithTableNameAndOid(null, data.getLocationOid()));
                }
            });
        } else {
            holder.locationButton.setVisibility(View.GONE);
        }

        // Example: status 3 maps to 0, so spots left gets no line here and shows only in the
        // schedule button's label.
        int statusText = capacityStatusText(data.getCapacityStatus());
        if (statusText != 0) {
            holder.capacityStatus.setVisibility(View.VISIBLE);
            holder.capacityStatus.setText(statusText);
        } else {
            holder.capacityStatus.setVisibility(View.GONE);
        }

        // With My Stuff off, the divider and button bar are hidden and setupButtonBar is not
        // called.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.buttonBar.setVisibility(View.VISIBLE);
            setupButtonBar(holder);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.buttonBar.setVisibility(View.GONE);
        }
    }

    private void setupButtonBar(ViewHolder holder) {
        // The note button is always shown unchecked; its state is not taken from the data.
        holder.noteButton.setCheckedState(false);
        holder.noteButton.setOnClickListener(new ButtonClick(0));

        holder.reminderButton.setCheckedState(data.hasReminder());
        holder.reminderButton.setOnClickListener(new ButtonClick(1));

        AvailableAction action = data.getAvailableScheduleAction();
        int status = data.getCapacityStatus();
        // Codes 4 and 7 both mean a pending request and are treated alike throughout.
        boolean pending = status == 4 || status == 7;
        // Hidden only when there is no action and the session is neither full nor pending.
        // Example: NO_AVAILABLE_ACTION with status 1 keeps the button, which then reads as full
        // and is disabled by the check below.
        if (action == AvailableAction.NO_AVAILABLE_ACTION && status != 1 && !pending) {
            holder.scheduleButton.setVisibility(View.GONE);
        } else {
            holder.scheduleButton.setVisibility(View.VISIBLE);
            // Checked only when the available action is removing the session from the schedule.
            holder.scheduleButton.setCheckedState(action == AvailableAction.REMOVE_FROM_SCHEDULE);
            holder.scheduleButton.setText(scheduleButtonText(action, status));
            // Needs both the data's own flag and an available action, so status-only buttons for
            // full or pending sessions cannot be tapped.
            holder.scheduleButton.setEnabled(data.isScheduleButtonEnabled() && action != AvailableAction.NO_AVAILABLE_ACTION);
            holder.scheduleButton.setOnClickListener(new ButtonClick(2));
        }

        holder.bookmarkButton.setCheckedState(data.isBookmarked());
        holder.bookmarkButton.setText(data.isBookmarked() ? R.string.detail_page_action_bar_bookmarked
                : R.string.detail_page_action_bar_bookmark);
        holder.bookmarkButton.setOnClickListener(new ButtonClick(3));
    }

    /**
     * Checks run in priority order: pending, then full, then the action. Example:
     * REMOVE_FROM_SCHEDULE with status 2 gives spot reserved; any other action with status 3 gives
     * add to reserve, and with status 0 gives add to schedule.
     */
    private static int scheduleButtonText(AvailableAction action, int status) {
        if (status == 4 || status == 7) {
            return R.string.session_capacity_reservation_pending;
        }
        if (status == 1) {
            return R.string.session_capacity_full;
        }
        if (action == AvailableAction.REMOVE_FROM_SCHEDULE) {
            return status == 2 ? R.string.session_capacity_spot_reserved : R.string.schedule_remove_from_schedule;
        }
        return status == 3 ? R.string.session_capacity_add_to_reserve : R.string.schedule_add_to_schedule;
    }

    /** The line under the location for a limited or pending session; 0 for none. */
    private static int capacityStatusText(int status) {
        // Status 0, 3, 5, 6 and any unlisted code return 0, which hides the status line.
        switch (status) {
            case 1:
                return R.string.session_capacity_full;
            case 2:
                return R.string.session_capacity_spot_reserved;
            case 4:
            case 7:
                return R.string.session_capacity_reservation_pending;
            default:
                return 0;
        }
    }

    /**
     * Accepts a colour with or without a leading #. For example, "FF0000" becomes "#FF0000" before
     * Color.parseColor, and a string that parseColor rejects gives transparent instead of an
     * exception.
     */
    private static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    private void open(String url) {
        // Skips an empty URL or a detached fragment, so a tap that arrives after the fragment lost
        // its activity does nothing.
        if (TextUtils.isEmpty(url) || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(fragment.getActivity(), url);
        // A null intent from the builder is skipped rather than started.
        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    private void setupTextView(TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /** Tells the section's callback which button was tapped. */
    private class ButtonClick implements View.OnClickListener {
        private final int index;

        ButtonClick(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // data is non-null here, because listeners are only attached after the null check in
            // bindViewHolder.
            SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
            if (callback != null) {
                callback.bottomButtonClicked(index);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        PendingImageLayout image;
        TextView name;
        TextView time;
        TextView trackName;
        View trackColor;
        TextView code;
        TextView parent;
        StyledMaterialButton locationButton;
        TextView capacityStatus;
        View divider;
        View buttonBar;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton reminderButton;
        StyledCustomToggleButton scheduleButton;
        StyledCustomToggleButton bookmarkButton;
        /** The image URL loaded into this holder, so rebinding after a button change does not reload it. */
        String loadedImageUrl;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (PendingImageLayout) itemView.findViewById(R.id.view_session_detail_main_image);
            name = (TextView) itemView.findViewById(R.id.view_session_detail_main_name);
            time = (TextView) itemView.findViewById(R.id.view_session_detail_main_time);
            trackName = (TextView) itemView.findViewById(R.id.view_session_detail_main_track_name);
            trackColor = itemView.findViewById(R.id.view_session_detail_main_track_color);
            code = (TextView) itemView.findViewById(R.id.view_session_detail_main_code);
            parent = (TextView) itemView.findViewById(R.id.view_session_detail_main_parent);
            locationButton = (StyledMaterialButton) itemView.findViewById(R.id.view_session_detail_main_location_button);
            capacityStatus = (TextView) itemView.findViewById(R.id.view_session_detail_main_capacity_status);
            divider = itemView.findViewById(R.id.view_session_detail_main_divider);
            buttonBar = itemView.findViewById(R.id.view_session_detail_main_buttonbar);
            noteButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_note);
            reminderButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_reminder);
            scheduleButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_schedule);
            bookmarkButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_session_detail_buttonbar_bookmark);
        }
    }
}
