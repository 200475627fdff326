/*
 * Pages a list model by listening for local "com.pelnenix.listPageFired" broadcasts that carry the
 * paging model's detail list URI. A matching broadcast calls nextPage, which sets the state to
 * LOAD_REQUESTED and signals a content change. getContentChangedModel then hands out the next-page
 * model from enqueueNext instead of a fresh reload. The receiver is registered on each start and
 * unregistered on reset and abandon, and stopping cancels any running load. pagingModel is set by
 * the constructor and replaced whenever a content change yields a PagedModel.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

public class PagedListLoader extends BaseModelLoader {
    private final static String TAG = PagedListLoader.class.getSimpleName();
    /**
     * Supplies both the URI that filters broadcasts and the next-page model; while null,
     * matchesIntent returns false and enqueueNext returns null, so no paging happens.
     */
    private PagedModel pagingModel;
    private BroadcastReceiver receiver;

    public PagedListLoader(Context context, CursorModel<?> model) {
        super(context, model);
        // A model that is not a PagedModel leaves pagingModel null, so this loader then never
        // pages.
        if(model instanceof PagedModel) {
            setPagingModel((PagedModel) model);
        }
    }

     public PagedModel getPagingModel() {
        return pagingModel;
    }

    public void setPagingModel(PagedModel pagingModel) {
        this.pagingModel = pagingModel;
    }

    @Override
    public boolean isUsingModel(CursorModel<?> model) {
        if (model == null) {
            return false;
        } else {
            if (pagingModel == null) {
                return false;
            }
            if (model.equals(pagingModel)) {
                return true;
            }
            // Catches a model that is the same instance even if its equals reports otherwise.
            if (model == pagingModel) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldCloseOldModel(CursorModel<?> oldModel, CursorModel<?> newModel) {
        // While a next page is requested the old model is never closed; in any other state the
        // base rule decides.
        return getState() != LoaderState.LOAD_REQUESTED && super.shouldCloseOldModel(oldModel, newModel);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Runs on every start: the receiver instance is reused, but the filter is rebuilt from the
        // current paging model's URI.
        registerBroadcastActions();

    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        //Cancel any ongoing nextPage loads when the Loader is stopped
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stopping first cancels any running load before the receiver and cursor are released.
        onStopLoading();

        // Cleanup always releases the receiver; the cursor is closed when the model still has one.
        unregisterBroadcastReceiver();
        if (getOngoingModel() != null && getOngoingModel().hasCursor()) {
            getOngoingModel().closeCursor();
        }
        setOngoingModel(null);
        // NOT_STARTED and a null ongoing model make the next start begin from scratch.
        setState(LoaderState.NOT_STARTED);
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onCanceled(CursorModel<?> model) {
        //If loading or paging, don't cancel the entire load request
        if (isLoadingOrPaging()) {
            return;
        }
        super.onCanceled(model);
    }

    @Override
    protected CursorModel<?> getContentChangedModel() {
        //When a next page was requested, return the next page model
        boolean queued = getState() == LoaderState.LOAD_REQUESTED;
        if (queued) {
            return (CursorModel<?>) enqueueNext();
        } else {
            CursorModel<?> model = super.getContentChangedModel();
            // Later broadcasts and enqueueNext then work from the newly loaded model's URI and
            // next page.
            if (model instanceof PagedModel) {
                PagedModel newModel = (PagedModel) model;
                setPagingModel(newModel);
            }
            return model;
        }

    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        manager.unregisterReceiver(receiver);
    }

    public void registerBroadcastActions() {
        // Created once and reused, so unregisterBroadcastReceiver removes the same instance that
        // was registered.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(matchesIntent(intent)) {
                        nextPage();
                    }
                }
            };
        }
        // The filter is narrowed by the URI's scheme, literal path and host; with no URI it
        // matches on the action alone, and matchesIntent still does the exact comparison.
        IntentFilter filter = new IntentFilter("com.pelnenix.listPageFired");
        Uri uri = null;
        if (getPagingModel() != null) {
            uri = getPagingModel().getDetailListUri();
        }
        if (uri != null) {
            if (uri.getScheme() != null) {
                filter.addDataScheme(uri.getScheme());
            }
            if (uri.getPath() != null) {
                filter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
            }
            if (uri.getHost() != null) {
                // A null port matches the host on any port.
                filter.addDataAuthority(uri.getHost(), null);
            }
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        manager.registerReceiver(receiver, filter);
    }

    private void nextPage() {
        // Broadcasts arriving while a load runs or a page is already requested are ignored, so a
        // burst of them requests at most one page.
        if (getState() == LoaderState.LOADING) {
            return;
        }
        if (getState() == LoaderState.LOAD_REQUESTED) {
            return;
        }
        if (getOngoingModel() == null) {
            CCLogger.warn(TAG, "nextPage: ", "next page was called but ongoing model does not exist. state=" + getState());
            return;
        }
        // A page is requested only when the ongoing model reports more rows and is itself a
        // PagedModel.
        if (getOngoingModel().hasMore() && getOngoingModel() instanceof PagedModel) {
            setState(LoaderState.LOAD_REQUESTED);
            onContentChanged();
        }
    }

    /**
     * Returns null when the ongoing model is not paged, a load is running, no paging model is set,
     * or getNextPage itself returns null.
     */
    public synchronized PagedModel enqueueNext() {
        // check if the ongoing model is paged and the loader is not currently loading
        if (getOngoingModel() instanceof PagedModel && getState() != LoaderState.LOADING && getPagingModel() != null) {
            return getPagingModel().getNextPage();
        }
        return null;
    }

    public boolean matchesIntent(Intent intent) {
        if (getPagingModel() == null) {
            return false;
        }
        Uri modelUri = getPagingModel().getDetailListUri();
        boolean matches = false;
        // Requires exact equality with the detail URI, query included; an intent without data
        // never matches.
        if(intent.getData() != null && intent.getData().equals(modelUri)) {
            matches = true;
        }
        return matches;
    }

    public static interface PagedModel {
        void broadcastPageLoad();
        Uri getDetailListUri();
        PagedModel getNextPage();
    }
}
