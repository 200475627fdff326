package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The schedule list's animator: a row whose content changes (a session added or taken off) is
 * redrawn in place, without the cross-fade of a changed item.
 */
public class ScheduleItemAnimator extends DefaultItemAnimator {

    public ScheduleItemAnimator() {
        // Only change animations are turned off. Adds, removes and moves still animate.
        setSupportsChangeAnimations(false);
    }
}
