package com.pelnenix.bearing.net;

/**
 * A server resource that {@link ServiceRequest}s call methods on: its name and its URL.
 */
public class Resource {

    private final String name;
    private final String url;

    /**
     * Holds both values as given, without checks.
     */
    public Resource(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
