package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.R;

/**
 * Schedule tab pointing to the invitations list URI.
 */
public class InvitationsTab extends ScheduleTab {

    public InvitationsTab() {
        // The tab's list is loaded from this URI.
        super(R.id.invitations_tab, R.string.schedule_invitations_tab_title, false, "nx://invitations");
    }
}
