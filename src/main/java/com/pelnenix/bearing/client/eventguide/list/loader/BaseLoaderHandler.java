package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Loader callbacks that a screen can keep across recreation: the subclass creates the loader and
 * names its id, and every result goes on to the {@link FTSCallback}. Only the subclass's own state
 * is parcelled; after unparcelling the owner sets the context and the callback again.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseLoaderHandler implements LoaderManager.LoaderCallbacks, Parcelable {

    /**
     * Neither field is parcelled: both are null after unparcelling until the owner calls
     * setContext and setCallback.
     */
    private Context context;
    private FTSCallback callback;

    public BaseLoaderHandler(Context context, FTSCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public BaseLoaderHandler(FTSCallback callback) {
        // getContext returns null until setContext is called.
        this(null, callback);
    }

    /** Nothing of the base is parcelled: context and callback are set again by the owner. */
    public BaseLoaderHandler(Parcel in) {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(FTSCallback callback) {
        this.callback = callback;
    }

    /** The id of this handler's loader in the loader manager. */
    public abstract int getLoaderID();

    /**
     * Whether the loader that survived recreation still loads what this handler wants, so it can
     * be reused instead of restarted.
     */
    public abstract boolean restoreLoader(BaseModelLoader loader);

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // With no callback, for example right after unparcelling, the result is dropped rather
        // than failing.
        if (callback != null) {
            callback.onLoaderResult(data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Likewise, a reset with no callback tells no one.
        if (callback != null) {
            callback.onLoaderReset();
        }
    }
}
