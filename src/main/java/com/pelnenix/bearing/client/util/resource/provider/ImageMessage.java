package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/** A download request sent from ImageRequestManager to its worker. */
class ImageMessage {
    ILoadable loadable;
    IDrawableProcessor processor;
    /**
     * Whether the worker also decodes the downloaded bitmap, as in LoadableRequest.
     */
    boolean inflateBitmap;
}
