package com.pelnenix.bearing.client.model;

public enum SocialNetwork {
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    LINKEDIN("linkedin"),
    EMAIL("email"),
    COMPASS("compass"),
    /**
     * Unrecognized provider names map here.
     */
    UNSUPPORTED("unsupported"); // This value is for any external provider name that we don't support but that may appear in the user's social accounts.

    /** The name of the external account provider, as received from the server. */
    String name;

    /** Our name for the provider. */
    String capitalizedName;

    /**
     * Only Twitter, Facebook and LinkedIn get a display name with new capitals; every other
     * provider keeps its raw name unchanged.
     */
    SocialNetwork(String name)
    {
        this.name = name;
        if (name.equals("twitter")) {
            capitalizedName = "Twitter";
        } else if (name.equals("facebook")) {
            capitalizedName = "Facebook";
        } else if (name.equals("linkedin")) {
            capitalizedName = "LinkedIn";
        } else {
            capitalizedName = name;
        }
    }
}
