package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Told when a SizedLoadable starts, finishes or fails loading.
 */
public interface LoadableListener
{
    /**
     * Each method gets the loadable concerned, so one listener can follow several loadables.
     */
    void didStartLoading(ILoadable loadable);

    void didFinishLoading(ILoadable loadable);

    void didFailLoading(ILoadable loadable);
}
