// Stand-in for android.support.v4.app.LoaderManager (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * The loaders of an activity or fragment: started while their owner is started, their results go to
 * the callbacks given to {@link #initLoader} / {@link #restartLoader}.
 */
public abstract class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    /** Returns the loader with this id, creating it through the callbacks if it does not exist yet. */
    public abstract <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback);

    /** Creates a new loader for this id; the old one is dropped once the new one delivers. */
    public abstract <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback);

    public abstract void destroyLoader(int id);

    public abstract <D> Loader<D> getLoader(int id);
}
