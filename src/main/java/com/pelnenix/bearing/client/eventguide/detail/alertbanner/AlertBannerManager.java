package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Remembers which banners of an event were dismissed, by banner id, in the event's own
 * preferences file, so a dismissed banner stays hidden on later visits.
 */
public class AlertBannerManager {

    private final String eventOid;

    public AlertBannerManager(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * A null id is never counted as dismissed.
     */
    public boolean hasBeenDismissed(String bannerId) {
        return bannerId != null && getPreferences().getBoolean(bannerId, false);
    }

    /**
     * A null id is ignored. apply() writes to disk in the background, but later reads already see
     * the change.
     */
    public void setDismissed(String bannerId) {
        if (bannerId != null) {
            getPreferences().edit().putBoolean(bannerId, true).apply();
        }
    }

    private SharedPreferences getPreferences() {
        // One file per event, so a banner id only has to be unique within its event.
        return ApplicationDelegate.getContext().getSharedPreferences("alert_banners_" + eventOid, Context.MODE_PRIVATE);
    }
}
