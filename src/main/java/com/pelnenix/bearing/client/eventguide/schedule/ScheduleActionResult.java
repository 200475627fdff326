package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.model.Session;

/**
 * The outcome of adding a session to (or removing it from) the user's schedule: the result code of
 * MyScheduleHandler, 0 when it was done.
 */
public class ScheduleActionResult {
    private final Session session;
    private final boolean added;
    private final int resultCode;

    /**
     * All fields are final and set only here.
     */
    public ScheduleActionResult(Session session, boolean added, int resultCode) {
        this.session = session;
        this.added = added;
        this.resultCode = resultCode;
    }

    public Session getSession() {
        return session;
    }

    /** True for an add, false for a removal. */
    public boolean isAdded() {
        return added;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccessful() {
        // Any nonzero code is a failure; what it means is MyScheduleHandler's to say.
        return resultCode == 0;
    }

    /** Told the outcome of a schedule action, on the thread that carried it out. */
    public interface ScheduleActionCallback {
        void onScheduleActionResult(ScheduleActionResult result);
    }
}
