package com.pelnenix.util.analytics;

import org.json.JSONObject;

/**
 * The analytics backend the AnalyticsEngine hands its actions to.
 */
public interface SharedTracker {

    /** Sends later actions under this user id. */
    void identify(String distinctId);

    /** Ties the people profile to this user id. */
    void identifyPeople(String distinctId);

    /** Queues an action with its properties (may be null). */
    void track(String actionName, JSONObject properties);

    /** Sends what is queued. */
    void flush();

    /** Properties sent with every later action. */
    void registerSuperProperties(JSONObject properties);

    /**
     * Stops sending the named property, registered through registerSuperProperties, with later
     * actions. The other super properties stay.
     */
    void unregisterSuperProperty(String name);
}
