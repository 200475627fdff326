// Stand-in for android.arch.paging.PagedList of the paging library (not served by any reachable
// registry). A list over a PositionalDataSource: the initial range is loaded when the list is made,
// further pages when loadAround asks for positions near unloaded ones. Page loads run later on the
// main looper and their results are reported to the list's callbacks. With placeholders the list
// has the source's full count and unloaded items are null; without, it holds just the items loaded
// so far, growing at either end.
package android.arch.paging;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class PagedList<T> extends AbstractList<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PositionalDataSource<T> mDataSource;
    private final Config mConfig;
    private final List<WeakReference<Callback>> mCallbacks = new ArrayList<>();
    private Object[] mItems = new Object[0];
    private boolean[] mPageRequested = new boolean[0];
    /** The loaded range [mLoadedStart, mLoadedEnd); without placeholders it is the whole list. */
    private int mLoadedStart;
    private int mLoadedEnd;
    private boolean mDetached;

    private PagedList(PositionalDataSource<T> dataSource, Config config) {
        mDataSource = dataSource;
        mConfig = config;
    }

    /** Makes a list over dataSource and runs its initial load from position 0. */
    static <T> PagedList<T> create(PositionalDataSource<T> dataSource, Config config) {
        final PagedList<T> list = new PagedList<>(dataSource, config);
        PositionalDataSource.LoadInitialParams params = new PositionalDataSource.LoadInitialParams(
                0, config.initialLoadSizeHint, config.pageSize, config.enablePlaceholders);
        dataSource.loadInitial(params, new PositionalDataSource.LoadInitialCallback<T>() {
            @Override
            public void onResult(final List<T> data, final int position, final int totalCount) {
                list.checkInitial(data, position, totalCount);
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        list.applyInitial(data, position, totalCount);
                    }
                });
            }
        });
        return list;
    }

    private void checkInitial(List<T> data, int position, int totalCount) {
        if (position < 0) {
            throw new IllegalArgumentException("Position must be non-negative");
        }
        if (data.size() + position > totalCount) {
            throw new IllegalArgumentException("List size + position too large, last item in list beyond totalCount.");
        }
        if (data.isEmpty() && totalCount > 0) {
            throw new IllegalArgumentException("Initial result cannot be empty if items are present in data set.");
        }
        if (mConfig.enablePlaceholders && (position % mConfig.pageSize != 0
                || (data.size() % mConfig.pageSize != 0 && position + data.size() != totalCount))) {
            throw new IllegalArgumentException("PositionalDataSource requires initial load position and size to be"
                    + " whole pages (or to reach the end) to support tiling.");
        }
    }

    private void applyInitial(List<T> data, int position, int totalCount) {
        if (mDataSource.isInvalid()) {
            detach();
            return;
        }
        mItems = new Object[totalCount];
        mPageRequested = new boolean[(totalCount + mConfig.pageSize - 1) / mConfig.pageSize];
        store(position, data);
        mLoadedStart = position;
        mLoadedEnd = position + data.size();
        for (int page = position / mConfig.pageSize; page * mConfig.pageSize < mLoadedEnd; page++) {
            mPageRequested[page] = true;
        }
        if (mConfig.enablePlaceholders) {
            notifyInserted(0, totalCount);
        } else {
            notifyInserted(0, data.size());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        return (T) mItems[mConfig.enablePlaceholders ? index : mLoadedStart + index];
    }

    @Override
    public int size() {
        return mConfig.enablePlaceholders ? mItems.length : mLoadedEnd - mLoadedStart;
    }

    /** Loads the pages within the prefetch distance of index that are not loaded yet. */
    public void loadAround(int index) {
        if (mDetached || mItems.length == 0) {
            return;
        }
        int absolute = mConfig.enablePlaceholders ? index : mLoadedStart + index;
        int first = Math.max(0, absolute - mConfig.prefetchDistance);
        int last = Math.min(mItems.length - 1, absolute + mConfig.prefetchDistance);
        if (!mConfig.enablePlaceholders) {
            // Without placeholders the list only grows by the page next to either end.
            first = Math.max(first, mLoadedStart - 1);
            last = Math.min(last, mLoadedEnd);
        }
        for (int page = Math.max(0, first) / mConfig.pageSize; page <= last / mConfig.pageSize; page++) {
            if (page < mPageRequested.length && !mPageRequested[page]) {
                mPageRequested[page] = true;
                loadPage(page);
            }
        }
    }

    private void loadPage(int page) {
        final int start = page * mConfig.pageSize;
        final int count = Math.min(mConfig.pageSize, mItems.length - start);
        // Pages are posted to the main looper here. The real PagedList loads pages on its fetch
        // executor.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mDetached || mDataSource.isInvalid()) {
                    detach();
                    return;
                }
                mDataSource.loadRange(new PositionalDataSource.LoadRangeParams(start, count),
                        new PositionalDataSource.LoadRangeCallback<T>() {
                            @Override
                            public void onResult(final List<T> data) {
                                onMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyPage(start, data);
                                    }
                                });
                            }
                        });
            }
        });
    }

    private void applyPage(int start, List<T> data) {
        if (mDetached || mDataSource.isInvalid()) {
            detach();
            return;
        }
        int count = Math.min(data.size(), mItems.length - start);
        store(start, data.subList(0, count));
        if (mConfig.enablePlaceholders) {
            notifyChanged(start, count);
        } else if (start == mLoadedEnd) {
            int oldSize = size();
            mLoadedEnd += count;
            notifyInserted(oldSize, count);
        } else if (start + count == mLoadedStart) {
            mLoadedStart = start;
            notifyInserted(0, count);
        }
    }

    private void store(int start, List<T> data) {
        for (int i = 0; i < data.size(); i++) {
            mItems[start + i] = data.get(i);
        }
    }

    public Config getConfig() {
        return mConfig;
    }

    public DataSource<?, T> getDataSource() {
        return mDataSource;
    }

    /** A detached list loads nothing more; it happens when its data source is invalidated. */
    public boolean isDetached() {
        return mDetached;
    }

    public void detach() {
        mDetached = true;
    }

    /**
     * Adds a callback told of the list's changes from now on (changes made since previousSnapshot
     * are not replayed). The list holds it weakly.
     */
    public void addWeakCallback(List<T> previousSnapshot, Callback callback) {
        // previousSnapshot is ignored here. The real PagedList first reports to the callback the
        // changes made since that snapshot.
        mCallbacks.add(new WeakReference<>(callback));
    }

    public void removeWeakCallback(Callback callback) {
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            Callback held = mCallbacks.get(i).get();
            if (held == null || held == callback) {
                mCallbacks.remove(i);
            }
        }
    }

    private void notifyInserted(int position, int count) {
        for (Callback callback : liveCallbacks()) {
            callback.onInserted(position, count);
        }
    }

    private void notifyChanged(int position, int count) {
        for (Callback callback : liveCallbacks()) {
            callback.onChanged(position, count);
        }
    }

    private List<Callback> liveCallbacks() {
        List<Callback> live = new ArrayList<>();
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            Callback held = mCallbacks.get(i).get();
            if (held == null) {
                mCallbacks.remove(i);
            } else {
                live.add(0, held);
            }
        }
        return live;
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    /** Told where the list's items were loaded. */
    public abstract static class Callback {
        public abstract void onChanged(int position, int count);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);
    }

    /** How a list pages: page size, prefetch distance, placeholders and initial load size. */
    public static class Config {
        public final int pageSize;
        public final int prefetchDistance;
        public final boolean enablePlaceholders;
        public final int initialLoadSizeHint;

        private Config(int pageSize, int prefetchDistance, boolean enablePlaceholders, int initialLoadSizeHint) {
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
            this.enablePlaceholders = enablePlaceholders;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }

        public static final class Builder {
            private int mPageSize = -1;
            private boolean mEnablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                mPageSize = pageSize;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                mEnablePlaceholders = enablePlaceholders;
                return this;
            }

            /** Prefetches a page's worth around the accessed item and loads three pages first. */
            public Config build() {
                if (mPageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                return new Config(mPageSize, mPageSize, mEnablePlaceholders, mPageSize * 3);
            }
        }
    }
}
