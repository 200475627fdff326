package com.pelnenix.bearing.client.model;

/**
 * A setting that may have been made by the user (kept across database re-syncs) or by the server.
 */
public interface IUserSettingable {
    /**
     * True when the user made the setting, so a re-sync keeps it.
     */
    boolean getIsUserSetting();
}
