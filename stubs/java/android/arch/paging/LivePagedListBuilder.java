// Stand-in for android.arch.paging.LivePagedListBuilder of the paging library (not served by any
// reachable registry). Its LiveData makes a PagedList over a data source from the factory once it
// has an active observer, and a new list over a new source each time the current source is
// invalidated (at once while observed, else when next observed). Lists are made on the main
// looper, after the call that asked for them.
package android.arch.paging;

import android.arch.lifecycle.LiveData;
import android.os.Handler;
import android.os.Looper;

public final class LivePagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> mDataSourceFactory;
    private final PagedList.Config mConfig;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        mDataSourceFactory = dataSourceFactory;
        mConfig = config;
    }

    public LiveData<PagedList<Value>> build() {
        return new PagedListLiveData<>(mDataSourceFactory, mConfig);
    }

    private static final class PagedListLiveData<Key, Value> extends LiveData<PagedList<Value>> {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        private final DataSource.Factory<Key, Value> mFactory;
        private final PagedList.Config mConfig;
        private DataSource<Key, Value> mDataSource;
        private boolean mInvalid = true;
        private boolean mComputeScheduled;

        private final DataSource.InvalidatedCallback mInvalidatedCallback = new DataSource.InvalidatedCallback() {
            @Override
            public void onInvalidated() {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        mInvalid = true;
                        if (hasActiveObservers()) {
                            scheduleCompute();
                        }
                    }
                });
            }
        };

        PagedListLiveData(DataSource.Factory<Key, Value> factory, PagedList.Config config) {
            mFactory = factory;
            mConfig = config;
        }

        @Override
        protected void onActive() {
            if (mInvalid) {
                scheduleCompute();
            }
        }

        private void scheduleCompute() {
            if (mComputeScheduled) {
                return;
            }
            mComputeScheduled = true;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    mComputeScheduled = false;
                    if (mInvalid) {
                        compute();
                    }
                }
            });
        }

        /**
         * Lists are made on the main looper here. The real builder makes them on a background
         * executor.
         */
        private void compute() {
            mInvalid = false;
            if (mDataSource != null) {
                mDataSource.removeInvalidatedCallback(mInvalidatedCallback);
            }
            // A keyed data source fails the cast below. The real builder accepts any kind.
            DataSource<Key, Value> dataSource = mFactory.create();
            mDataSource = dataSource;
            dataSource.addInvalidatedCallback(mInvalidatedCallback);
            PagedList<Value> previous = getValue();
            if (previous != null) {
                previous.detach();
            }
            // PositionalDataSource is the only kind of DataSource here.
            @SuppressWarnings("unchecked")
            PositionalDataSource<Value> positional = (PositionalDataSource<Value>) dataSource;
            setValue(PagedList.create(positional, mConfig));
        }
    }
}
