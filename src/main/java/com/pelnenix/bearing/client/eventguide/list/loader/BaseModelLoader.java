/*
 * Loads a CursorModel on a worker thread and records its progress in a LoaderState. newModelRef
 * holds the model to load next, and ongoingModel holds the last one delivered. onStartLoading
 * either re-delivers ongoingModel or forces a load. loadInBackground registers the content
 * observer and loads newModelRef, then deliverResult adopts the result, calls didFinishLoad,
 * closes the replaced cursor and clears newModelRef. A content change swaps in a clean duplicate
 * of the model and sets observerFired, so the next delivery closes the old cursor. Reset and
 * cancel paths close the cursor and call didCancelLoad.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * This class mimics CursorLoader with much of the same functionality.
 * 
 */
public class BaseModelLoader extends AsyncTaskLoader<CursorModel<?>> {
    private static final String TAG = "BaseModelLoader";

    /**
     * This class sets LOADING, LOADED and CANCELED itself, and LOAD_REQUESTED can only come
     * through the public setState. NOT_STARTED is the initial value.
     */
    public static enum LoaderState {
        NOT_STARTED,
        LOAD_REQUESTED,
        CANCELED,
        LOADING,
        LOADED
    }

    /**
     * A ForceLoadContentObserver calls onContentChanged when the registered cursor reports a
     * change.
     */
    final ForceLoadContentObserver observer;
    /**
     * This is null after each normal delivery, so a later background load has a model only if
     * onContentChanged supplies a duplicate.
     */
    private CursorModel<?> newModelRef;
    private CursorModel<?> ongoingModel;
    /**
     * This is true from a content change until the next delivery that is not reset, and it forces
     * shouldCloseOldModel to close the old cursor even when the models are equal.
     */
    private boolean observerFired;
    private LoaderState state = LoaderState.NOT_STARTED;

    public BaseModelLoader(Context context, CursorModel<?> model) {
        super(context);
        newModelRef = model;
        observer = new ForceLoadContentObserver();
    }

    /*
     * Getters/Setters
     */

    public void setObserverFired(boolean observerFired) {
        this.observerFired = observerFired;
    }

    public LoaderState getState() {
        return state;
    }

    public void setState(LoaderState state) {
        this.state = state;
    }

    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    protected void setOngoingModel(CursorModel<?> model) {
        this.ongoingModel = model;
    }

    /** Reloads from a clean duplicate of the model when the content changes. */
    @Override
    public void onContentChanged() {
        // The duplicate comes from ongoingModel if one was delivered, otherwise from the pending
        // model. If cloning fails, newModelRef becomes null and the next background load logs a
        // warning and returns null.
        newModelRef = getContentChangedModel();

        setObserverFired(true);

        // The Loader superclass forces a load at once if the loader is started, and otherwise
        // records the change for takeContentChanged.
        super.onContentChanged();
    }

    protected CursorModel<?> getContentChangedModel() {
        CursorModel<?> model = null;

        try {
            if (ongoingModel != null) {
                model = (CursorModel<?>) ongoingModel.cleanDuplicate();
            } else if (newModelRef != null) {
                model = (CursorModel<?>) newModelRef.cleanDuplicate();
            }

        } catch (CloneNotSupportedException e) {
            CCLogger.error(TAG, "getContentChangedModel", "failed to generate duplicate of model object", e);
        }

        return model;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // The state is LOADING even when the cached model is only re-delivered, and deliverResult
        // then moves it to LOADED.
        setState(LoaderState.LOADING);

        // A new load runs only after a content change or when nothing has been delivered yet.
        // Otherwise the existing model is handed back without querying.
        if (takeContentChanged() || ongoingModel == null) {
            forceLoad();

        } else {
            deliverResult(ongoingModel);
        }
    }

    /**
     * Runs on a worker thread, registering the observer and loading the model.
     */
    @Override
    public CursorModel<?> loadInBackground() {
        if (newModelRef == null) {
            CCLogger.warn(TAG, "loadInBackground", "called to load but modelRef does not exist!");
            return null;
        }
        
        try {
            // Each background load waits a fixed 500 ms first, and an interrupt during the wait is
            // ignored so the load still proceeds.
            Thread.sleep(500);
        } catch (InterruptedException e) {

        }

        // Register and load SYNCHRONOUSLY
        registerContentObserver(newModelRef, observer);

        // The same model instance that is loaded here is returned, and deliverResult adopts it as
        // ongoingModel.
        newModelRef.loadWithMore(true);
        
        

        return newModelRef;
    }

    /** Runs on the UI thread. */
    @Override
    public void deliverResult(CursorModel<?> model) {
        super.deliverResult(model);

        LoaderState finalState = LoaderState.LOADED;

        // If the result arrives after a reset, its cursor is closed and the model is told the load
        // was cancelled. ongoingModel and newModelRef stay unchanged, and the state ends as
        // CANCELED.
        if (isReset()) {
            CCLogger.warn(TAG, "deliverResult", "cursor was reset! ongoingModel=" + ongoingModel);

            // An async query came in while the cursor was being reset. Kill this cursor.
            if (model != null && model.hasCursor()) {
                model.closeCursor();
                model.didCancelLoad();
            }

            finalState = LoaderState.CANCELED;

        } else {
            CursorModel<?> oldModel = ongoingModel;
            ongoingModel = model;
            newModelRef = null;

            // didFinishLoad is called only when the delivered model differs by equals from the
            // previous one, so re-delivering the cached model from onStartLoading does not call it
            // again.
            if (ongoingModel != null && !ongoingModel.equals(oldModel)) {
                ongoingModel.didFinishLoad();
            }

            // For a content-change reload, the duplicate replaces the old model and the old cursor
            // is closed. For a plain re-delivery of the same model, the cursor stays open.
            if (shouldCloseOldModel(model, oldModel)) {
                oldModel.closeCursor();
            }

            setObserverFired(false);
        }

        setState(finalState);
    }

    /**
     * Traced cases: with no old model the result is false. With equal models and no observer
     * firing, the cursor is kept. With different models or a fired observer, the old cursor is
     * closed unless it is already closed.
     */
    protected boolean shouldCloseOldModel(CursorModel<?> newModel, CursorModel<?> oldModel) {
        // The logic here is, if we're blowing away the cursor entirely (which happens if the query equality fails above), or if
        // our content was invalidated, we need to close out the old model.
        return oldModel != null && (!oldModel.equals(newModel) || observerFired) && !oldModel.isClosed();
    }

    /**
     * Must be called from the UI thread.
     */
    @Override
    protected void onStopLoading() {
        // cancelLoad attempts to stop a background load that is running, and a load that is
        // cancelled is passed to onCanceled.
        super.onStopLoading();

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /** Unregisters the observer when the loader is abandoned. */
    @Override
    protected void onAbandon() {
        super.onAbandon();

        // Only the merge cursor of the delivered model has the observer removed, and failures to
        // unregister are logged and ignored.
        CursorModel<?> model = getOngoingModel();

        if (model != null && model.hasCursor()) {
            try {
                Cursor cursor = model.getMergeCursor();
                cursor.unregisterContentObserver(observer);

            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is not yet registered.");

            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is null.");
            }
        }
    }

    @Override
    public void onCanceled(CursorModel<?> model) {
        super.onCanceled(model);

        // A null result is ignored. Otherwise the model is always told of the cancel, and its
        // cursor is closed only if it exists and is still open.
        if (model == null) {
            return;

        } else if (model.hasCursor() && !model.isClosed()) {
            model.closeCursor();
        }
        
        model.didCancelLoad();
    }

    protected boolean isLoadingOrPaging() {
        // A loader counts as busy when a load has been requested or is running.
        return getState() == LoaderState.LOAD_REQUESTED || getState() == LoaderState.LOADING;
    }

    /**
     * Registers an observer with a Cursor to watch for data changes on the underlying ContentProvider.
     * @param model model to register with
     * @param observer observer that is called when data changes
     */
    void registerContentObserver(CursorModel<?> model, ContentObserver observer) {
        // Each missing piece (model, observer, URI or merge cursor) makes this log a warning and
        // skip registration instead of throwing.
        if (model == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - model is null.");
            return;

        } else if (observer == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - observer is null.");
            return;
        }

        Uri uri = model.getContentUri();

        if (uri == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri is null.");
            return;
        }

        Cursor cursor = model.getMergeCursor();

        if (cursor != null) {
            try {
                cursor.registerContentObserver(observer);
                // The observer is attached to the cursor first. setNotificationUri then makes
                // content resolver notifications for the model's URI reach the cursor's content
                // observers.
                cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), uri);
            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "registerContentObserver",
                    "Unable to register content observer - the content observer is not yet registered.");
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "registerContentObserver",
                    "Unable to register content observer - the content observer or uri is invalid.");
            }

        } else {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - cursor is null.");
        }
    }

    public boolean isUsingModel(CursorModel<?> modelToDiscard) {
        // The comparison uses equals, and a null on either side gives false.
        return modelToDiscard != null && ongoingModel != null && modelToDiscard.equals(ongoingModel);
    }
}
