package com.pelnenix.bearing.client.account;

import com.pelnenix.bearing.client.model.User;

/**
 * Puts the stored user back in the logged-out state: for the whole app, or for one event.
 */
public class LogOutCleanupManager {

    /**
     * Drops the app-level token and the stored user info.
     */
    public void clean() {
        AuthenticationHelper.clearAccessToken();
        User.getInstance().clearCachedProfile(null);
        User.getInstance().reload();
    }

    /**
     * Drops the event's user profile (its own token) and the cached user. A null or empty oid
     * cleans nothing.
     */
    public void clean(String eventOid) {
        if (eventOid == null || eventOid.isEmpty()) {
            return;
        }
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        User.getInstance().reload();
    }
}
