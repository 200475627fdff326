/*
 * Holds countdown text for days, hours, minutes and seconds, plus a visibility flag for each of
 * four cards, and notifies bound views when these change. countDownTo fills in the values, and
 * getVisibility answers per card index.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

import android.databinding.BaseObservable;

public class CountdownViewModel extends BaseObservable {

    private boolean isDaysVisible;
    private boolean isHoursVisible;
    private boolean isMinutesVisible;
    private boolean isSecondsVisible;
    private String days;
    private String hours;
    private String minutes;
    private String seconds;

    /**
     * Counts down from now to the time given (milliseconds since the epoch) in whole minutes:
     * days (while a day or more is left), hours and minutes.
     */
    public void countDownTo(long time) {
        // Negative remainders clamp to zero, and the division drops partial minutes. For example,
        // 1,530 minutes gives days "1", hours 25 % 24 = "1" and minutes "30".
        long minutesLeft = Math.max(0, time - System.currentTimeMillis()) / 60000;
        days = String.valueOf(minutesLeft / (24 * 60));
        hours = String.valueOf(minutesLeft / 60 % 24);
        minutes = String.valueOf(minutesLeft % 60);
        // The days card shows only when at least 1,440 minutes remain.
        isDaysVisible = minutesLeft >= 24 * 60;
        isHoursVisible = true;
        isMinutesVisible = true;
        notifyChange();
    }

    /**
     * Any index outside 0 to 3 returns false.
     */
    public boolean getVisibility(int cardIndex) {
        switch (cardIndex) {
            case 0:
                return isDaysVisible;
            case 1:
                return isMinutesVisible;
            case 2:
                return isHoursVisible;
            case 3:
                return isSecondsVisible;
        }
        return false;
    }

    public String getDays() {
        return days;
    }

    public String getHours() {
        return hours;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getSeconds() {
        return seconds;
    }
}
