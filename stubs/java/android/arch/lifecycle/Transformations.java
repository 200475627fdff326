// Stand-in for android.arch.lifecycle.Transformations of the architecture components (not served by
// any reachable registry): LiveData derived from another LiveData.
package android.arch.lifecycle;

import android.arch.core.util.Function;

public class Transformations {

    private Transformations() {
    }

    /**
     * Returns a LiveData holding mapFunction applied to each value of source. It watches source
     * only while it has active observers itself, so the function runs on the main thread for the
     * values dispatched then.
     */
    public static <X, Y> LiveData<Y> map(LiveData<X> source, final Function<X, Y> mapFunction) {
        return new SourcedLiveData<X, Y>(source) {
            @Override
            void onSourceChanged(X value) {
                setValue(mapFunction.apply(value));
            }
        };
    }

    private abstract static class SourcedLiveData<X, Y> extends MutableLiveData<Y> {
        private final LiveData<X> mSource;
        private final Observer<X> mSourceObserver = new Observer<X>() {
            @Override
            public void onChanged(X value) {
                onSourceChanged(value);
            }
        };

        SourcedLiveData(LiveData<X> source) {
            mSource = source;
        }

        abstract void onSourceChanged(X value);

        @Override
        protected void onActive() {
            // Each re-add maps the source's current value again. The real map skips a value it has
            // already mapped.
            mSource.observeForever(mSourceObserver);
        }

        @Override
        protected void onInactive() {
            mSource.removeObserver(mSourceObserver);
        }
    }
}
