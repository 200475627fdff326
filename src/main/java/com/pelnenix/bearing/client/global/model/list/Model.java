package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;
import android.util.Log;

import com.pelnenix.util.MemoryChecker;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Stateful, abstract class wrapper for Lists, Tables, Grids, etc.
 */
public abstract class Model<T> implements IModel {
    /**
     * Return the number of results in the model.
     *
     * @return The count.
     */
    public abstract int getCount();

    /**
     * Convenience method to determine if the model is loaded or not.
     *
     * @return True if the model is loaded, false otherwise.
     */
    public boolean isLoaded() {
        return getState() == ModelState.loaded;
    }

    /**
     * Convenience method to determine if the model is loading or not.
     *
     * @return True if the model is loading, false otherwise.
     */
    public boolean isLoading() {
        return getState() == ModelState.loading;
    }

    /**
     * Load this model with the option of whether or not to start the model from anew.
     *
     * @param loadMore boolean indicating whether the model should load more or start over
     */
    public abstract void loadWithMore(boolean loadMore);

    /**
     * Only a model that is currently loading is moved back to needsReload and has its delegates
     * told of the cancel; in any other state this does nothing.
     */
    public void cancel() {
        if (ModelState.loading == getState()) {
            didCancelLoad();
        }
    }

    /**
     * Convenience method to indicate whether the model has more.
     *
     * @return Always true in this base implementation. This should be used to determine whether
     * or not model.loadWithMore can be called.
     */
    public boolean hasMore() {
        return true;
    }

    /**
     * Enumeration of the various states for the model.
     * <br/><br/>
     * <b>empty</b>: The model has returned 0 results<br/>
     * <b>needsReload</b>: The model needs to be loaded<br/>
     * <b>loading</b>: The model has started loading<br/>
     * <b>loaded</b>: The model has finished loading<br/>
     * <b>error</b>: The model received an error from a source<br/>
     */
    public static enum ModelState {
        empty, needsReload, loading, loaded, error
    }

    private static final String TAG = Model.class.getSimpleName();
    /**
     * Delegates are held weakly, so a delegate that is never removed does not keep itself alive;
     * cleared references stay in the list and are skipped when notifying.
     */
    private final Vector<WeakReference<IModelDelegate>> delegateRefs = new Vector<WeakReference<IModelDelegate>>();

    /**
     * @return ModelState enum constant that represents the model's state.
     * @see ModelState
     */
    public ModelState getState() {
        return _state;
    }

    /**
     * Sets the state of the model.
     *
     * @param state the state for the model.
     * @see ModelState
     */
    protected void setState(ModelState state) {
        _state = state;
    }

    /**
     * A new model starts in needsReload, which is also what stateToString writes for any unlisted
     * state.
     */
    private ModelState _state = ModelState.needsReload;

    protected Vector<WeakReference<IModelDelegate>> getDelegates() {
        return delegateRefs;
    }

    /**
     * Adds a delegate to the model.  The delegate is a weak reference so it
     * does not need to be removed when it is garbage collected.
     *
     * @param delegate the delegate to the model.
     */
    public void addDelegate(IModelDelegate delegate) {
        if (delegate == null) {
            return;
        }

        // Adding the same delegate twice is ignored, so each delegate gets one callback per
        // notification.
        if (!isDelegate(delegate)) {
            getDelegates().add(new WeakReference<IModelDelegate>(delegate));
        }
    }

    /**
     * Indicates if the delegate passed in is an existing delegate on the model.
     *
     * @param delegate IModelDelegate the delegate in question.
     * @return true if the delegate passed in is a delegate for this model, false
     * otherwise.
     */
    protected boolean isDelegate(IModelDelegate delegate) {
        for (WeakReference<IModelDelegate> ref : getDelegates()) {
            IModelDelegate del = ref.get();
            // Matching is by identity, not equals; cleared references return null and never match
            // a non-null delegate.
            if (delegate != null && del == delegate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove a delegate from the model.
     *
     * @param delegate the delegate from the model.
     */
    public void removeDelegate(IModelDelegate delegate) {
        // Only the first matching entry is removed, and the break avoids changing the Vector while
        // the loop is still walking it. Passing null removes one cleared reference, if any.
        for (WeakReference<IModelDelegate> ref : getDelegates()) {
            if (ref.get() == delegate) {
                getDelegates().remove(ref);
                break;
            }
        }
    }

    /**
     * Get the object located at the index of the model.
     *
     * @param index int.
     * @return Object.
     */
    public abstract Object getItem(int index);

    // Delegate notifications
    /**
     * Notification indicating that model load has begun.
     */
    public void didStartLoad() {
        // The state changes before delegates are called, so a delegate that calls getState or
        // isLoading sees the new state.
        _state = ModelState.loading;
        for (WeakReference<IModelDelegate> delegateReference : new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateReference.get();
            if (delegate != null) {
                delegate.modelDidStartLoad(this);
            }
        }
    }

    /**
     * Notification indicating that model load is finished.  Call
     * super.didFinishLoad() if this method is overridden.
     */
    public void didFinishLoad() {
        // Overrides must call this to move the state to loaded; delegates see the loaded state
        // during their callback.
        _state = ModelState.loaded;
        for (WeakReference<IModelDelegate> delegateReference : new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateReference.get();
            if (delegate != null) {
                delegate.modelDidFinishLoad(this);
            }
        }
    }

    /**
     * Notification indicating the model was canceled before finishing.
     */
    public void didCancelLoad() {
        // Cancelling leaves the model in needsReload, so the next load starts fresh rather than
        // showing partial results.
        _state = ModelState.needsReload;
        for (WeakReference<IModelDelegate> delegateReference : new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateReference.get();
            if (delegate != null) {
                delegate.modelDidCancelLoad(this);
            }
        }
    }

    // Parcelable implementation

    protected void restoreState(String stateString) {
        // Matched against the strings stateToString writes. A null or unknown string leaves the
        // current state unchanged.
        if ("error".equals(stateString)) {
            setState(ModelState.error);
        } else if ("loaded".equals(stateString)) {
            setState(ModelState.loaded);
        } else if ("empty".equals(stateString)) {
            setState(ModelState.empty);
        } else if ("loading".equals(stateString)) {
            setState(ModelState.loading);
        } else if ("needsReload".equals(stateString)) {
            setState(ModelState.needsReload);
        }
    }

    protected void readFromParcel(Parcel source) {
        final String stateString = source.readString();
        restoreState(stateString);
    }

    /**
     * If the memory check fails, nothing is written, so a later readFromParcel on this parcel
     * would read whatever follows instead of the state.
     */
    public void writeToParcel(Parcel dest, int flags) {
        try {
            String state = stateToString();
            MemoryChecker.canAllocateString(state);
            dest.writeString(state);
        } catch (MemoryChecker.MemoryCheckError e) {
            Log.w(TAG, "writeToParcel: " + e.getMessage());
        }

    }

    protected String stateToString() {
        switch (this.getState()) {
            case empty:
                return "empty";
            case error:
                return "error";
            case loaded:
                return "loaded";
            case loading:
                return "loading";
            default:
                return "needsReload";
        }
    }
}
