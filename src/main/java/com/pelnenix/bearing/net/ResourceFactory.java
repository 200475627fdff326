package com.pelnenix.bearing.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

/**
 * Gives the {@link Resource} of a name: the online event guide's URL of the selected event, then
 * the name.
 */
public final class ResourceFactory {

    private ResourceFactory() {
    }

    public static Resource getResource(String name) {
        // Read on every call, so the URL follows the event selected at that moment.
        String guide = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE).toString();
        // Adds a slash only when the guide URL lacks one: "g" and "g/" both give "g/name".
        return new Resource(name, guide + (guide.endsWith("/") ? "" : "/") + name);
    }
}
