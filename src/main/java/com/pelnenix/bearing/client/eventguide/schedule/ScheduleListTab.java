package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.R;

/**
 * Schedule tab pointing to the activities list URI.
 */
public class ScheduleListTab extends ScheduleTab {

	public ScheduleListTab() {
		super(R.id.schedule_tab, R.string.schedule_schedule_tab_title, false, "nx://activities");
	}

}
