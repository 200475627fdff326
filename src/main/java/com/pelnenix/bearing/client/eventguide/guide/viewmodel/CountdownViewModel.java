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
     * Card order is days, minutes, hours, seconds, so index 1 is minutes, not hours. Any other
     * index returns false.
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
