// Stand-in for android.arch.paging.DataSource of the paging library (not served by any reachable
// registry): a source of pages that can be invalidated, after which a new one (from its Factory)
// must take its place.
package android.arch.paging;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataSource<Key, Value> {
    private final AtomicBoolean mInvalid = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<InvalidatedCallback> mOnInvalidatedCallbacks = new CopyOnWriteArrayList<>();

    DataSource() {
    }

    public void addInvalidatedCallback(InvalidatedCallback onInvalidatedCallback) {
        mOnInvalidatedCallbacks.add(onInvalidatedCallback);
    }

    public void removeInvalidatedCallback(InvalidatedCallback onInvalidatedCallback) {
        mOnInvalidatedCallbacks.remove(onInvalidatedCallback);
    }

    /** Marks the data stale; the callbacks run once, on the first call. */
    public void invalidate() {
        if (mInvalid.compareAndSet(false, true)) {
            for (InvalidatedCallback callback : mOnInvalidatedCallbacks) {
                callback.onInvalidated();
            }
        }
    }

    public boolean isInvalid() {
        return mInvalid.get();
    }

    public interface InvalidatedCallback {
        void onInvalidated();
    }

    /** Makes a fresh DataSource each time the previous one is invalidated. */
    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }
}
