/*
 * Adapts the SharedTracker interface to a MixpanelAPI instance given at construction; each method
 * passes its arguments unchanged to the matching Mixpanel call and adds no state or checks of its
 * own.
 */
package com.pelnenix.util.analytics;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * The SharedTracker that sends to Mixpanel.
 */
public class MixpanelSharedTracker implements SharedTracker {

    private final MixpanelAPI api;

    public MixpanelSharedTracker(MixpanelAPI api) {
        this.api = api;
    }

    @Override
    public void identify(String distinctId) {
        api.identify(distinctId);
    }

    @Override
    public void identifyPeople(String distinctId) {
        // Identifies the people profile through the API's people object, separately from the
        // event-level identify above.
        api.getPeople().identify(distinctId);
    }

    @Override
    public void track(String actionName, JSONObject properties) {
        api.track(actionName, properties);
    }

    @Override
    public void flush() {
        api.flush();
    }

    @Override
    public void registerSuperProperties(JSONObject properties) {
        api.registerSuperProperties(properties);
    }

    @Override
    public void unregisterSuperProperty(String name) {
        api.unregisterSuperProperty(name);
    }
}
