// Stand-in for Mixpanel's com.mixpanel.android.mpmetrics.MixpanelAPI: the analytics service is
// not reached from here, so it keeps what it is sent (events with the super properties merged
// in, the identities) where a run can read it back. One instance per project token.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MixpanelAPI {

    /** One tracked event as kept: its name and its properties. */
    public static class TrackedEvent {
        public final String name;
        public final JSONObject properties;

        TrackedEvent(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    /** The identity of the person behind the events. */
    public class People {
        private String distinctId;

        public void identify(String distinctId) {
            synchronized (MixpanelAPI.this) {
                this.distinctId = distinctId;
            }
        }

        public String getDistinctId() {
            synchronized (MixpanelAPI.this) {
                return distinctId;
            }
        }
    }

    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final String token;
    private final People people = new People();
    private final JSONObject superProperties = new JSONObject();
    private final List<TrackedEvent> trackedEvents = new ArrayList<>();
    private String distinctId = UUID.randomUUID().toString();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /**
     * The context is ignored here, unlike Mixpanel, which reads its configuration and saved state
     * through it.
     */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI(token);
            instances.put(token, api);
        }
        return api;
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    public People getPeople() {
        return people;
    }

    /**
     * Keeps the event with the super properties and the distinct id added to its own properties.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject kept = new JSONObject();
        try {
            copy(superProperties, kept);
            if (properties != null) {
                copy(properties, kept);
            }
            // Only these two keys are added here, while Mixpanel also adds the event time and its
            // default device properties.
            kept.put("distinct_id", distinctId);
            kept.put("token", token);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        trackedEvents.add(new TrackedEvent(eventName, kept));
    }

    /**
     * Adds the properties to every event tracked from now on, replacing those of the same name.
     */
    public synchronized void registerSuperProperties(JSONObject properties) {
        try {
            copy(properties, superProperties);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void unregisterSuperProperty(String name) {
        superProperties.remove(name);
    }

    public synchronized JSONObject getSuperProperties() {
        try {
            JSONObject out = new JSONObject();
            copy(superProperties, out);
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Would send the queued events; with no service to send to, they stay kept.
     */
    public void flush() {
    }

    /** The events tracked so far, oldest first. */
    public synchronized List<TrackedEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
