package com.pelnenix.bearing.client.global.model.list;

/**
 * A list's data that loads (possibly page by page) and tells its delegates how loading goes.
 */
public interface IModel {
    int getCount();

    Object getItem(int index);

    /** Whether the model holds no items. */
    default boolean isEmpty() {
        return getCount() == 0;
    }

    boolean isLoaded();

    boolean isLoading();

    /** Loads the data; with loadMore true, the next page after what is loaded. */
    void loadWithMore(boolean loadMore);

    /**
     * Registered delegates are told through IModelDelegate when a load starts, finishes or is
     * cancelled.
     */
    void addDelegate(IModelDelegate delegate);

    void removeDelegate(IModelDelegate delegate);
}
