package com.pelnenix.bearing.client.eventguide.detail;

/**
 * An action of a detail page whose result is kept on the user's account. A signed-out user is
 * offered login first (see DetailFragment.actionRedirected): a note only once, under its app
 * setting key, and may go on without logging in; a photo is posted to the event's feed, so it
 * needs a signed-in user.
 */
public enum SyncableAction {
    NOTE("loginToSyncNotes", false),
    PHOTO(null, true);

    private final String settingKey;
    private final boolean loginRequired;

    /**
     * In the constants here, settingKey is null exactly when loginRequired is true. A new constant
     * should keep that pairing.
     */
    SyncableAction(String settingKey, boolean loginRequired) {
        this.settingKey = settingKey;
        this.loginRequired = loginRequired;
    }

    /** The app setting that records that the optional login offer was shown; null when login is required. */
    public String getSettingKey() {
        return settingKey;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }
}
