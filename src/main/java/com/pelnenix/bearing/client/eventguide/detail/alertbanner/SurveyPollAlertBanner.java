/*
 * Decides whether a banner for a session poll or survey should be shown, and records when it is
 * dismissed. Polls (type 0) show while the current time is within the session, and surveys (type
 * 1) show only after the session ends. Either is hidden once the AlertBannerManager reports its
 * key as dismissed. The key is built from the event oid, session oid and type, and the display
 * check and dismiss() both use it, so the two must agree.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import java.util.Date;

/**
 * This class keeps track of the current status of a survey or poll relative to the session during which it was asked.
 * It also keeps track of whether this survey or poll has previously been dismissed.
 */
public class SurveyPollAlertBanner implements AlertBannerActions {

    private final String eventOid;
    private final String sessionOid;
    private final Date startDateTime;
    private final Date endDateTime;
    private final AlertBannerManager manager;

    /**
     * 0 means poll and 1 means survey; any other value is never displayed and has no dismissal
     * key. An unset builder value leaves it at 0.
     */
    private int type;

    private SurveyPollAlertBanner(Builder builder) {
        eventOid = builder.eventOid;
        sessionOid = builder.sessionOid;
        startDateTime = builder.startDateTime;
        endDateTime = builder.endDateTime;
        manager = builder.manager;
        type = builder.type;
    }

    @Override
    public boolean shouldDisplay() {
        if (manager == null) {
            return false;
        }

        switch (type) {
            // polls are shown during the session
            case 0:
                return isDuringSession() && !hasPreviouslyBeenDismissed();
            // surveys are shown after the session
            case 1:
                return isPostSession() && !hasPreviouslyBeenDismissed();
        }
        return false;
    }

    boolean hasPreviouslyBeenDismissed() {
        return manager.hasBeenDismissed(generateUniqueId());
    }

    /**
     * Strictly after the end, so at exactly the end millisecond a poll still shows but a survey
     * does not.
     */
    private boolean isPostSession() {
        return System.currentTimeMillis() > endDateTime.getTime();
    }

    /**
     * Both bounds are inclusive. The start and end dates must be set, or getTime throws.
     */
    private boolean isDuringSession() {
        return startDateTime.getTime() <= System.currentTimeMillis()
                && System.currentTimeMillis() <= endDateTime.getTime();
    }

    @Override
    public void dismiss() {
        manager.setDismissed(generateUniqueId());
    }

    private String generateUniqueId() {
        String typeString;
        switch (type) {
            case 0:
                typeString = "polls";
                break;
            case 1:
                typeString = "surveys";
                break;
            default:
                return null;
        }
        // %1s, %2s and %3s are minimum widths, not positions, so the parts join in order: event
        // "e1", session "s9" and type 0 give "e1/s9/polls".
        return String.format("%1s/%2s/%3s", eventOid, sessionOid, typeString);
    }

    /**
     * This builder is used to create an instance of {@link SurveyPollAlertBanner}
     */
    public static class Builder {
        private String eventOid;
        private String sessionOid;
        private Date startDateTime;
        private Date endDateTime;
        private AlertBannerManager manager;
        private int type;

        public SurveyPollAlertBanner build() {
            // Always replaces any manager made in eventOid() with a new one for the current
            // eventOid, so the banner gets a manager even if eventOid() was never called.
            manager = new AlertBannerManager(eventOid);
            return new SurveyPollAlertBanner(this);
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            this.manager = new AlertBannerManager(eventOid);
            return this;
        }

        public Builder sessionOid(String sessionOid) {
            this.sessionOid = sessionOid;
            return this;
        }

        public Builder endDateTime(Date endDateTime) {
            this.endDateTime = endDateTime;
            return this;
        }

        public Builder startDateTime(Date startDateTime) {
            this.startDateTime = startDateTime;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }
    }
}
