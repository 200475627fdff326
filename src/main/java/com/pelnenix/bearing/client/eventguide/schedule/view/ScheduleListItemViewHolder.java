/*
 * Binds one schedule row in a recycler list: name, location, track color, start and end times, an
 * optional icon, a status pill and a toggle for adding the item to the user's schedule. bindItem
 * stores the view model and a derived detail URL that onClick later uses, then hands the pill and
 * toggle to helper methods that both first decide whether the row is an appointment, meaning it
 * has a schedule item oid but no activity oid. Because holders are reused for different rows, most
 * bind steps set both the shown and hidden state of a view. Toggle clicks go to the adapter's
 * listener; other clicks open the detail screen.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;
import com.pelnenix.view.PillView;
import com.pelnenix.view.ScheduleToggleButton;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;
import com.cvent.oss.android.uicomponents.MultiRingedSpinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScheduleListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ScheduleListItemViewModel viewModel;
    private String nxUrl;

    private View headerContainer;
    private TextView headerTitle;

    TextView name;
    private TextView location;
    TextView track;
    private Circle circle;
    TextView startTime;
    TextView startDate;
    TextView endTime;
    TextView endDate;
    StyledTintableImageView icon;
    ScheduleToggleButton scheduleToggle;
    PillView scheduleItemPill;
    MultiRingedSpinner pendingReservation;
    private String multidayFormat;
    private ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener;

    public ScheduleListItemViewHolder(View itemView, String multidayFormat, ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener) {
        super(itemView);
        headerContainer = itemView.findViewById(R.id.list_header_container);
        headerTitle = (TextView) itemView.findViewById(R.id.list_header_title);

        name = (TextView) itemView.findViewById(R.id.list_name);
        location = (TextView) itemView.findViewById(R.id.list_location);
        track = (TextView) itemView.findViewById(R.id.list_track);
        circle = (Circle) itemView.findViewById(R.id.list_track_circle);
        startTime = (TextView) itemView.findViewById(R.id.list_start_time);
        startDate = (TextView) itemView.findViewById(R.id.list_start_date);
        endTime = (TextView) itemView.findViewById(R.id.list_end_time);
        endDate = (TextView) itemView.findViewById(R.id.list_end_date);
        icon = (StyledTintableImageView) itemView.findViewById(R.id.list_item_async_image);
        scheduleToggle = (ScheduleToggleButton) itemView.findViewById(R.id.list_add_schedule);
        // The toggle and the whole row share this holder as click listener; onClick tells them
        // apart by the clicked view's type.
        scheduleToggle.setOnClickListener(this);
        scheduleItemPill = (PillView) itemView.findViewById(R.id.schedule_item_pill_view);
        pendingReservation = (MultiRingedSpinner) itemView.findViewById(R.id.pending_action_spinner);

        int minHeaderHeight = itemView.getResources().getDimensionPixelSize(R.dimen.sectioned_list_header_height);
        headerContainer.setMinimumHeight(minHeaderHeight);

        itemView.setOnClickListener(this);
        this.multidayFormat = multidayFormat;
        this.scheduleToggleListener = scheduleToggleListener;
    }

    public void bindItem(boolean isMySchedule, ScheduleListItemViewModel viewModel, SimpleDateFormat parseDateFormat, SimpleDateFormat displayFormat, boolean isDisplayOnlyMySchedule, User user) {
        this.viewModel = viewModel;
        name.setText(viewModel.name);
        location.setText(viewModel.location);
        track.setText(viewModel.track);

        String colorString = viewModel.trackColor;
        if (!TextUtils.isEmpty(colorString)) {
            circle.setColor(RGBColor.colorFromString(colorString));
        } else {
            circle.setColor(Color.TRANSPARENT);
        }

        // Start and end are parsed with the caller's format and shown as times; dates appear only
        // when the item spans days. For example an item from 23:00 one day to 01:00 the next shows
        // both dates in multidayFormat, while a 09:00 to 10:00 item hides them.
        Calendar date = DateUtility.parseDate(viewModel.startDateTime, parseDateFormat);
        startTime.setText(DateUtility.formatDate(date, displayFormat));

        Calendar endDate = DateUtility.parseDate(viewModel.endDateTime, parseDateFormat);
        this.endTime.setText(DateUtility.formatDate(endDate, displayFormat));
        if (!DateUtility.isSameDay(date, endDate)) {
            this.startDate.setText(DateFormat.format(multidayFormat, date));
            this.endDate.setText(DateFormat.format(multidayFormat, endDate));
            // Visibility is changed only when it differs, and both date views are switched
            // together so they stay in step.
            if (this.startDate.getVisibility() != View.VISIBLE) {
                this.startDate.setVisibility(View.VISIBLE);
                this.endDate.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.startDate.getVisibility() != View.GONE) {
                this.startDate.setVisibility(View.GONE);
                this.endDate.setVisibility(View.GONE);
            }
        }

        this.nxUrl = generateUrl(viewModel);

        // The icon name is added only when the schedule_icons application feature is on; whether
        // the icon shows at all depends on the built source having an asset URL.
        ImageSource.Builder imageSourceBuilder = new ImageSource.Builder().assetUrl(viewModel.assetUrl);

        if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
            imageSourceBuilder.iconName(viewModel.iconName);
        }

        ImageSource imageSource = imageSourceBuilder.build();
        if (imageSource.getAssetUrl() != null) {
            if (this.icon.getVisibility() != View.VISIBLE) {
                this.icon.setVisibility(View.VISIBLE);
            }
            this.icon.setTintColorRes(R.color.list_section_header_base);
            this.icon.setImageSource(imageSource);
            this.icon.loadImage();
        } else {
            if (this.icon.getVisibility() != View.GONE) {
                this.icon.setVisibility(View.GONE);
            }
        }

        updatePillState(viewModel, isDisplayOnlyMySchedule, user);
        updateAccessoryImage(isMySchedule, viewModel, isDisplayOnlyMySchedule, user);
    }

    /**
     * Sets up the header state depending on the section index.
     * <ul>
     * <li>For section index 0 or 1 the header is shown, with {@code startDate} as its title,
     *     or without a title if {@code startDate} is empty.</li>
     * <li>For section index 2 the entire header is hidden.</li>
     * </ul>
     *
     * @param sectionIndex The index for the section.
     * @param startDate    The date that will be display as the header text.
     */
    public void setupHeader(int sectionIndex, String startDate) {
        switch (sectionIndex) {
            case 0:
            case 1:
                headerContainer.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(startDate)) {
                    headerTitle.setVisibility(View.GONE);
                } else {
                    headerTitle.setText(startDate);
                    headerTitle.setVisibility(View.VISIBLE);
                }
                break;

            case 2:
                headerContainer.setVisibility(View.GONE);
                break;

            // Any other index leaves the header as the reused view last had it.
            default:
                break;
        }
    }

    private String generateUrl(ScheduleListItemViewModel viewModel) {
        Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
        if (isAppointment(viewModel)) {
            uriBuilder.appendQueryParameter("tableName", "schedule_items");
            uriBuilder.appendQueryParameter("oid", viewModel.scheduleItemOid);
        } else {
            uriBuilder.appendQueryParameter("tableName", "activities");
            uriBuilder.appendQueryParameter("oid", viewModel.activityOid);
        }
        return uriBuilder.toString();
    }

    private boolean isAppointment(ScheduleListItemViewModel viewModel) {
        String activityOid = viewModel.activityOid;
        String scheduleItemOid = viewModel.scheduleItemOid;

        // An empty or null activity oid together with a non-empty schedule item oid marks the row
        // as an appointment; a row with both oids counts as an activity.
        return TextUtils.isEmpty(activityOid) && !TextUtils.isEmpty(scheduleItemOid);
    }


    private boolean isAppointmentHost(ScheduleListItemViewModel viewModel) {
        if (!isAppointment(viewModel)) {
            return false;
        }

        boolean isOrganizer = viewModel.isOrganizer;
        int numOfInviteesSent = viewModel.numOfInviteesSent;
        // Host means an appointment organized by the user with at least one invitation sent; an
        // organizer with zero sent is not a host.
        return (isOrganizer && numOfInviteesSent > 0);
    }

    private void updatePillState(ScheduleListItemViewModel viewModel, boolean isDisplayOnlyMySchedule, User user) {
        PillView.PillState state;

        if (isAppointment(viewModel)) {
            state = setCellStateForAppointment(viewModel);
        } else if (viewModel.getCapacityStatus(isDisplayOnlyMySchedule, user) != 0) {
            state = PillView.PillState.newInstanceWithSessionCapacity(viewModel.getCapacityStatus(isDisplayOnlyMySchedule, user));
        } else {
            state = new PillView.PillState();
            itemView.setBackgroundResource(R.drawable.list_selector_schedule);
        }

        scheduleItemPill.setPillState(state);
    }

    private PillView.PillState setCellStateForAppointment(ScheduleListItemViewModel viewModel) {
        ScheduleItemInvitee.State invitationStateForCurrentUser = ScheduleItemInvitee.State.from(viewModel.myInvitationState);
        int numOfNoneDeclinedSent = viewModel.numOfNoneDeclinedSent;
        boolean isAppointmentHost = isAppointmentHost(viewModel);
        boolean isEditable = viewModel.isEditable;

        int background_res = R.drawable.list_selector_schedule;
        // Only a non-host, non-editable appointment whose invitation for the current user is still
        // pending gets the pending background; every other appointment uses the normal one.
        if (!isAppointmentHost && !isEditable && invitationStateForCurrentUser == ScheduleItemInvitee.State.PENDING) {
            background_res = R.drawable.list_selector_schedule_pending;
        }
        itemView.setBackgroundResource(background_res);

        return PillView.PillState.newInstanceWithAppointmentStatusHint(Appointment.getAppointmentStatusHint(
                numOfNoneDeclinedSent, isAppointmentHost, isEditable, invitationStateForCurrentUser));
    }

    private void updateAccessoryImage(boolean isMySchedule, ScheduleListItemViewModel viewModel, boolean isDisplayOnlyMySchedule, User user) {
        // Reset first because the holder may have shown another row: toggle visible, spinner
        // hidden.
        scheduleToggle.setVisibility(View.VISIBLE);
        pendingReservation.setVisibility(View.INVISIBLE);
        // The toggle is hidden for appointments and outside My Schedule; in this branch the
        // spinner also stays hidden even if a reservation is pending.
        if (!isMySchedule || viewModel == null || isAppointment(viewModel)) {
            scheduleToggle.setVisibility(View.INVISIBLE);
        } else {
            // The toggle stays disabled while a user action on this item is still processing, so
            // taps are ignored until it finishes.
            scheduleToggle.setEnabled(!viewModel.isProcessingUserAction);

            int capacityStatus = viewModel.getCapacityStatus(isDisplayOnlyMySchedule, user);
            // Status 1 or 5, or a pending reservation, hides the toggle; the spinner below takes
            // its place only when a reservation is pending.
            if (capacityStatus == 1 ||
                    capacityStatus == 5 ||
                    viewModel.isReservationPending) {
                scheduleToggle.setVisibility(View.INVISIBLE);
            } else {
                scheduleToggle.setImageResource(R.drawable.selector_list_schedule_add);
                scheduleToggle.setState(viewModel.isScheduled);
            }

            if (viewModel.isReservationPending) {
                pendingReservation.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ScheduleToggleButton) {
            // getAdapterPosition is NO_POSITION when the holder is not bound to an adapter
            // position, for example while its row is being removed, so such clicks are dropped.
            // The listener gets the requested new state, the inverse of isScheduled, and whether
            // the session has limited capacity.
            if (scheduleToggleListener != null && viewModel != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                scheduleToggleListener.onChange(getAdapterPosition(), viewModel.activityOid, !viewModel.isScheduled, "limited".equals(viewModel.capacityType));
            }
        } else {
            Context context = view.getContext();
            IntentBuilder intentBuilder = new IntentBuilder();
            // The detail intent comes from the nx URL computed at bind time;
            // FLAG_ACTIVITY_NEW_TASK lets it start from the view's context even when that context
            // is not an activity.
            Intent twoPaneIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl);
            twoPaneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(twoPaneIntent);
        }
    }
}
