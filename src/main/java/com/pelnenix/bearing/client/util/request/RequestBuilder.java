package com.pelnenix.bearing.client.util.request;

import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains request handlers in the order they are given; the first one runs the chain.
 */
public class RequestBuilder {

    private final List<RequestHandler> handlers = new ArrayList<>();

    /**
     * Each new handler becomes the successor of the one before it, so handlers run in the order
     * given.
     */
    public RequestBuilder chainRequest(RequestHandler handler) {
        if (!handlers.isEmpty()) {
            handlers.get(handlers.size() - 1).setSuccessorRequest(handler);
        }
        handlers.add(handler);
        return this;
    }

    /** The first handler of the chain, or null when none was given. */
    public RequestHandler build() {
        return handlers.isEmpty() ? null : handlers.get(0);
    }
}
