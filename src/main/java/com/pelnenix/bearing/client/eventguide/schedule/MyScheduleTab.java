/*
 * Describes the My Schedule tab and decides whether it offers an add button, based on the event's
 * appointment mode, the user's access token and invitation source, and the ext_appts_option
 * feature setting.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

public class MyScheduleTab extends ScheduleTab {

    Event event;

    public MyScheduleTab(Event event) {
        super(R.id.my_schedule_tab, R.string.schedule_my_schedule_tab_title, true,
                "nx://mySchedule");
        this.event = event;
    }

    @Override
    public boolean isAddButtonSupported() {
        String accessToken = User.getInstance().getAccessToken();
        boolean isExternalAppointmentsEnabled = "external".equals(
            event.getAppointmentMode());
        boolean isOtherAppointmentsEnabled = ApplicationSettings.isFeatureEnabled("ext_appts_option") &&
        "other".equals(
            event.getAppointmentMode());
        String invitationSource = User.getInstance().getInvitationSource();


        // Adding is allowed when there is no access token, the mode is not external, or the
        // invitation source is CORE in any case. It is refused whenever ext_appts_option is on and
        // the mode is other.
        return (TextUtils.isEmpty(accessToken)
                || !isExternalAppointmentsEnabled
                || "CORE".equalsIgnoreCase(invitationSource))
                && !isOtherAppointmentsEnabled;
    }
}
