package com.pelnenix.arch.lifecycle;

/**
 * Data for a screen that outlives the screen's recreation (it is kept by a
 * ViewModelHolderFragment) and is cleared when the screen goes away for good.
 */
public abstract class ViewModel {

    /** Told when a load finishes, with the value it replaced and the new one. */
    public interface ViewModelCallbacks<T> {
        /**
         * For an ObservedViewModel, oldValue is null on the first load.
         */
        void onLoadFinished(T oldValue, T newValue);
    }

    /** The screen is gone for good: release what the model holds. */
    public void onCleared() {
    }
}
