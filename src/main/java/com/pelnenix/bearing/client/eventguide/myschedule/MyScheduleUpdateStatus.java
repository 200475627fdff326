package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Whether My Schedule was changed (an item saved from the edit screen) since the list last took
 * note of it.
 */
public class MyScheduleUpdateStatus {

    private static final MyScheduleUpdateStatus instance = new MyScheduleUpdateStatus();

    /**
     * Volatile so a flag set on one thread is seen by a reader on another, with no locking.
     */
    private volatile boolean updated;

    private MyScheduleUpdateStatus() {
    }

    /**
     * The one shared flag; the private constructor keeps any other instance from being made.
     */
    public static MyScheduleUpdateStatus getInstance() {
        return instance;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
