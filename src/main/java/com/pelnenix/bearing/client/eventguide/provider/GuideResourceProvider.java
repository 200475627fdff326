package com.pelnenix.bearing.client.eventguide.provider;

/**
 * The event guide's service resource: requests to the online guide (e.g. blocking a messaging
 * channel) name it as their resource and table.
 */
public final class GuideResourceProvider {

    public static final String TABLE = "guide";

    /**
     * Never instantiated; the class only holds the constant.
     */
    private GuideResourceProvider() {
    }
}
