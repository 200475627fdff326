package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One queued download: the loadable, the processor for its drawable and whether the worker decodes
 * the bitmap.
 */
class LoadableRequest {
    private final ILoadable loadable;
    private final IDrawableProcessor processor;
    /**
     * Starts false until setInflateBitmap is called. It is the only field that can change after
     * the request is made.
     */
    private boolean inflateBitmap;

    LoadableRequest(ILoadable loadable, IDrawableProcessor processor) {
        this.loadable = loadable;
        this.processor = processor;
    }

    ILoadable getLoadable() {
        return loadable;
    }

    IDrawableProcessor getProcessor() {
        return processor;
    }

    boolean isInflateBitmap() {
        return inflateBitmap;
    }

    void setInflateBitmap(boolean inflateBitmap) {
        this.inflateBitmap = inflateBitmap;
    }
}
