// Part of the stand-in for android.support.v4.app.LoaderManager (Android support library v4): the manager an activity or fragment owns.
package android.support.v4.app;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.util.SparseArray;

final class LoaderManagerImpl extends LoaderManager {

    /** One loader with the callbacks that receive its results. */
    static final class LoaderInfo<D> implements Loader.OnLoadCompleteListener<D> {
        final LoaderManagerImpl manager;
        final int id;
        final Loader<D> loader;
        LoaderCallbacks<D> callbacks;
        Loader<D> prior;
        D data;
        int version = -1;
        int deliveredVersion = -1;
        boolean delivered;

        LoaderInfo(LoaderManagerImpl manager, int id, Loader<D> loader, LoaderCallbacks<D> callbacks, Loader<D> prior) {
            this.manager = manager;
            this.id = id;
            this.loader = loader;
            this.callbacks = callbacks;
            this.prior = prior;
        }

        @Override
        public void onLoadComplete(Loader<D> l, D d) {
            // Delivering a result from a thread other than the main one throws in this stub; the
            // library's LoaderManager does not throw here.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Loader results must be delivered on the main thread");
            }
            data = d;
            version++;
            dispatch();
        }

        void dispatch() {
            if (manager.started && callbacks != null && version >= 0 && deliveredVersion != version) {
                deliveredVersion = version;
                callbacks.onLoadFinished(loader, data);
                delivered = true;
                if (prior != null) {
                    prior.reset();
                    prior = null;
                }
            }
        }

        /** Stops the loader; returns the loader whose data is still on show (to reset later), if any. */
        Loader<D> destroy(boolean reset) {
            loader.cancelLoad();
            loader.abandon();
            if (reset && delivered && callbacks != null) {
                callbacks.onLoaderReset(loader);
            }
            callbacks = null;
            loader.unregisterListener(this);
            if (!delivered || reset) {
                loader.reset();
                if (reset && prior != null) {
                    prior.reset();
                    prior = null;
                }
                return prior;
            }
            return loader;
        }
    }

    private final SparseArray<LoaderInfo<?>> loaders = new SparseArray<>();
    boolean started;
    private boolean creatingLoader;

    private <D> Loader<D> createAndInstallLoader(int id, Bundle args, LoaderCallbacks<D> callback, Loader<D> prior) {
        Loader<D> loader;
        creatingLoader = true;
        try {
            loader = callback.onCreateLoader(id, args);
        } finally {
            creatingLoader = false;
        }
        if (loader == null) {
            throw new IllegalArgumentException("Object returned from onCreateLoader must not be null");
        }
        LoaderInfo<D> info = new LoaderInfo<>(this, id, loader, callback, prior);
        loader.registerListener(id, info);
        loaders.put(id, info);
        if (started) {
            loader.startLoading();
        }
        return loader;
    }

    private void checkState() {
        if (creatingLoader) {
            throw new IllegalStateException("Called while creating a loader");
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("LoaderManager must be used on the main thread");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        checkState();
        LoaderInfo<D> info = (LoaderInfo<D>) loaders.get(id);
        if (info == null) {
            return createAndInstallLoader(id, args, callback, null);
        }
        info.callbacks = callback;
        info.deliveredVersion = -1;
        info.dispatch();
        return info.loader;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        checkState();
        LoaderInfo<D> info = (LoaderInfo<D>) loaders.get(id);
        Loader<D> prior = null;
        if (info != null) {
            prior = info.destroy(false);
        }
        return createAndInstallLoader(id, args, callback, prior);
    }

    @Override
    public void destroyLoader(int id) {
        checkState();
        LoaderInfo<?> info = loaders.get(id);
        if (info != null) {
            info.destroy(true);
            loaders.remove(id);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        if (creatingLoader) {
            throw new IllegalStateException("Called while creating a loader");
        }
        LoaderInfo<D> info = (LoaderInfo<D>) loaders.get(id);
        return info != null ? info.loader : null;
    }

    void doStart() {
        if (started) {
            return;
        }
        started = true;
        for (int i = 0; i < loaders.size(); i++) {
            LoaderInfo<?> info = loaders.valueAt(i);
            info.loader.startLoading();
            info.dispatch();
        }
    }

    void doStop() {
        if (!started) {
            return;
        }
        started = false;
        for (int i = 0; i < loaders.size(); i++) {
            loaders.valueAt(i).loader.stopLoading();
        }
    }

    void doDestroy() {
        doStop();
        for (int i = 0; i < loaders.size(); i++) {
            loaders.valueAt(i).destroy(true);
        }
        loaders.clear();
    }
}
