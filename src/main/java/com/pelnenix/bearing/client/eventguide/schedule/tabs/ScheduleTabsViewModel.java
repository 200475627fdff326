/*
 * Builds the ordered list of schedule tabs for one event from event features and an application
 * setting, and answers lookups by position or tab id. refreshTabs builds a new list and swaps it
 * in, so a list obtained earlier from getTabs keeps its old contents.
 */
package com.pelnenix.bearing.client.eventguide.schedule.tabs;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.InvitationsTab;
import com.pelnenix.bearing.client.eventguide.schedule.MyScheduleTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleListTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTab;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTabsViewModel {

    protected Event event;

    private List<ScheduleTab> tabs = new ArrayList<>();

    public ScheduleTabsViewModel(Event event) {
        this.event = event;
        refreshTabs();
    }

    public List<ScheduleTab> getTabs() {
        return this.tabs;
    }

    public void refreshTabs() {
        List<ScheduleTab> tabs = new ArrayList<>();

        if (!event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE)) {
            tabs.add(new ScheduleListTab());
        }

        if (event.isMyScheduleEnabled()) {
            tabs.add(new MyScheduleTab(event));
        }

        // External appointments count as allowed only when the app-wide flag is on and the event's
        // appointment mode is "other"; in that case the invitations tab is left out.
        boolean externalApptsAllowed = ApplicationSettings.isFeatureEnabled("ext_appts_option")
                && "other".equals(event.getAppointmentMode());

        if (!event.isNAXEvent() && event.isMyScheduleEnabled() && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) && !externalApptsAllowed) {
            tabs.add(new InvitationsTab());
        }

        this.tabs = tabs;
    }

    /**
     * Out-of-range indexes, including any index while the list is empty, return null.
     */
    public ScheduleTab getTab(int tabIndex) {
        if (tabIndex >= 0 && tabIndex < this.tabs.size()) {
            return this.tabs.get(tabIndex);
        }

        return null;
    }

    public int getTabIndex(int id) {
        for (int i = 0; i < this.tabs.size(); i++) {
            ScheduleTab scheduleTab = this.tabs.get(i);
            if (scheduleTab.getTabId() == id) {
                return i;
            }
        }

        // -2 means no current tab has this id.
        return -2;
    }

    public int getTabsCount() {
        return this.tabs != null ? this.tabs.size() : 0;
    }

}
