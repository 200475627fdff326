package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Tells a list row which of its views shows an image and which image a row's data item shows.
 */
public abstract class ImageBinder {
    private final int boundResource;
    private final DBContext.DBContextType contextType;

    /**
     * @param boundResource the id of the row's image view, -1 for none
     */
    public ImageBinder(int boundResource) {
        // No database context: the images are found by url alone.
        this(boundResource, null);
    }

    /**
     * @param contextType the database whose asset folder holds the images' local files; null when
     *                    they are kept by url alone
     */
    public ImageBinder(int boundResource, DBContext.DBContextType contextType) {
        this.boundResource = boundResource;
        this.contextType = contextType;
    }

    public int getBoundResource() {
        return boundResource;
    }

    public DBContext.DBContextType getContextType() {
        return contextType;
    }

    /** Whether the binder knows where in an item to find its image. */
    public abstract boolean hasLoadableKeys();

    /** The image of the data item, or null when it has none. */
    public abstract ILoadable getLoadable(Object object);
}
