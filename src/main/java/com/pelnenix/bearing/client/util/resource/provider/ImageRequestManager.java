/*
 * Sends image requests to a background consumer running on its own HandlerThread, and on the main
 * thread applies the downloaded bitmaps to the views waiting for them. requestImage packs the
 * loadable, processor and inflate flag into a message for the worker; when a view is given, it
 * also returns a placeholder async drawable and records the view in a weak map. The worker reports
 * back through a Handler built on the UI thread with this object as its callback, and
 * handleMessage routes results to onPostRequest and statuses to onRequestStatus. setContext must
 * first be called with an Activity, because only then is that callback handler installed.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * This class is responsible for absorbing the UI load of managing many bitmap load requests.  When a {@link RemoteLoadableProvider}
 * wants to load a new bitmap, it will ask the {@code ImageRequestManager}.  This class maintains a {@link ImageRequestConsumer},
 * which outlives the Android view and thus can manage workflow across the lifetime of the app.
 */
public class ImageRequestManager implements Handler.Callback {

    private static final String TAG = ImageRequestManager.class.getSimpleName();
    private static ImageRequestManager instance;
    private final ImageRequestConsumer worker;
    private final WeakHashMap<View, String> loadingViews = new WeakHashMap<View, String>();
    private WeakReference<Context> context;

    private ImageRequestManager() {
        // The worker's looper belongs to this dedicated thread, so queueing and download
        // bookkeeping stay off the main thread. The thread is started first because getLooper
        // returns null unless the thread is alive.
        HandlerThread handlerThread = new HandlerThread("ImageRequestManager", 1);
        handlerThread.start();
        worker = new ImageRequestConsumer(handlerThread.getLooper());
    }

    private void initCallbackHandler() {
        Context context = getContext();
        // Only an Activity can post to the UI thread here. With any other context, or one already
        // collected, no callback handler is set and the worker's results are not delivered.
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler is created inside runOnUiThread so it binds to the main looper,
                    // and handleMessage then runs where views may safely be changed.
                    Handler handler = new Handler(ImageRequestManager.this);
                    worker.setCallbackHandler(handler);
                }
            });
        }
    }

    /**
     * Lazily creates the single shared manager. The first call also starts the worker thread.
     */
    public static ImageRequestManager getInstance() {
        if (instance == null) {
            synchronized (ImageRequestManager.class) {
                if (instance == null) {
                    instance = new ImageRequestManager();
                }
            }
        }
        return instance;
    }

    private Context getContext() {
        Context context = null;
        if (this.context != null) {
            context = this.context.get();
        }
        return context;
    }

    /**
     * The context is held weakly so this app-lifetime singleton does not keep an Activity alive.
     * Each call replaces the worker's callback handler with a new one.
     */
    public void setContext(Context context) {
        this.context = new WeakReference<Context>(context);
        initCallbackHandler();
    }

    /**
     * Prefetch only: there is no view, processor or callback, and inflateBitmap is false. The
     * consumer therefore reports success without a bitmap, and onPostRequest changes no view.
     */
    public void requestImage(ThemedLoadable loadable) {
        this.requestImage(loadable, null, null, null, false);
    }

    public Drawable requestImage(ILoadable loadable, View loadingView, IDrawableProcessor drawableFactory, IProviderCallback callback) {
        return requestImage(loadable, loadingView, drawableFactory, callback, true);
    }

    /**
     * The message is sent whether or not a view is given. The consumer itself skips a request
     * whose URL and inflate flag match one already downloading.
     */
    public Drawable requestImage(ILoadable loadable, View loadingView, IDrawableProcessor drawableFactory, IProviderCallback callback, boolean inflateBitmap) {
        // Enqueue the work
        Message msg = Message.obtain();
        ImageMessage imageMessage = new ImageMessage();
        imageMessage.loadable = loadable;
        imageMessage.processor = drawableFactory;
        imageMessage.inflateBitmap = inflateBitmap;
        msg.obj = imageMessage;
        worker.sendMessage(msg);

        // Immediately take the default bitmap and display it
        if (loadingView != null) {
            // If the view already shows an async drawable for this same loadable instance, that
            // drawable is returned. The request is still queued either way.
            Drawable preexistingAsyncDrawable = (Drawable) getMatchingAsyncDrawable(loadable, loadingView);

            if (preexistingAsyncDrawable != null) {
                return preexistingAsyncDrawable;
            } else {
                PendingLoadableState pendingLoadableState = new PendingLoadableState();
                pendingLoadableState.loadable = loadable;
                pendingLoadableState.viewRef = new WeakReference<View>(loadingView);
                pendingLoadableState.processor = drawableFactory;

                // The bitmap stays null when there is no callback, so the processor receives a
                // one-element array holding null.
                Bitmap defaultBitmap = null;
                if (callback != null) {
                    defaultBitmap = callback.getDefaultBitmap(getContext(), loadable);
                }

                // A view-bound request needs a non-null drawableFactory, because the placeholder
                // is built by it.
                Drawable aDrawable = drawableFactory.getAsyncDrawable(new Bitmap[]{defaultBitmap},
                        loadingView.getResources(), pendingLoadableState);

                // The weak keys let a view that is no longer referenced drop out of the map
                // without explicit removal.
                loadingViews.put(loadingView, loadable.getAssetUrl());
                return aDrawable;
            }
        }
        return null;
    }

    /**
     * Loadables are compared by identity (==), so a different loadable object with the same URL
     * does not count as a match.
     */
    public IAsyncDrawable getMatchingAsyncDrawable(ILoadable loadable, View loadingView) {
        Drawable curDrawable = ThemeableHelper.getPendingDrawable(loadingView);
        IAsyncDrawable preexistingAsyncDrawable = null;
        if (curDrawable instanceof IAsyncDrawable) {
            preexistingAsyncDrawable = (IAsyncDrawable) curDrawable;
        }
        if (preexistingAsyncDrawable != null
                && preexistingAsyncDrawable.getPendingLoadableState() != null
                && preexistingAsyncDrawable.getPendingLoadableState().loadable == loadable) {
            return preexistingAsyncDrawable;
        } else {
            return null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for other payloads tells the Handler the message was not handled.
        if (msg.obj instanceof ResultMessage) {
            this.onPostRequest((ResultMessage) msg.obj);
        } else if (msg.obj instanceof RequestStatus) {
            this.onRequestStatus((RequestStatus) msg.obj);
        } else {
            return false;
        }
        return true;
    }

    private void onRequestStatus(RequestStatus status){
        ILoadable loadable = status.request.getLoadable();
        // Only "start" and "fail" have an effect; any other status string is ignored.
        if(status.status.equals("start")) {
            loadable.didStartLoad(false);
        } else if(status.status.equals("fail")) {
            loadable.didFailLoad(false);
        }
    }

    /**
     * If the context has been collected, the result is discarded without any callback to the
     * loadable.
     */
    private void onPostRequest(ResultMessage msg) {
        Context context = getContext();
        Bitmap bitmap = msg.bitmap;
        LoadableRequest pendingLoadable = msg.request;

        // Process it into a drawable
        if (context != null) {
            if (bitmap == null) {
                // A null bitmap is either an error, when one was expected, or a prefetch result;
                // in both cases nothing is applied.
                if (msg.bitmapExpected) {
                    CCLogger.warn(TAG, "onPostRequest: image not at expected location.  cannot load image.");
                    return;
                }
            } else {
                IDrawableProcessor dProcessor;
                if (pendingLoadable.getProcessor() == null) {
                    CCLogger.warn(TAG, "onPostRequest: no processor bound to request.  will use default.  loadable="
                                    + pendingLoadable.getLoadable());
                    dProcessor = new SingleDrawableProcessor();
                } else {
                    dProcessor = pendingLoadable.getProcessor();
                }
                // One drawable instance is built per result and shared by every matching view.
                Drawable aDrawable = dProcessor.process(null, new Bitmap[]{bitmap}, context.getResources());

                ArrayList<View> toRemove = new ArrayList<View>();
                // Views are matched by asset URL rather than loadable identity, so every view
                // waiting on the same URL receives this result. A view whose pending drawable is
                // not an IAsyncDrawable is skipped.
                for (View trackedView : loadingViews.keySet()) {
                    IAsyncDrawable existingDrawable = RemoteLoadableProvider.getPendingDrawable(trackedView);
                    if (existingDrawable == null) {
                        continue;
                    }
                    PendingLoadableState existing = existingDrawable.getPendingLoadableState();
                    if (existing != null && existing.loadable.getAssetUrl().equals(pendingLoadable.getLoadable().getAssetUrl())) {
                        // Tinting follows each view's own loadable but changes the shared
                        // drawable.
                        if(existing.loadable.isTintable()) {
                            DrawableTintingUtil.tintDrawable(existing.loadable, aDrawable);
                        }

                        ThemeableHelper.setPendingDrawable(trackedView, aDrawable);

                        // This runs once per matching view. For example, three views waiting on
                        // one URL give three calls, and no match gives none.
                        pendingLoadable.getLoadable().didFinishLoad(false);
                        toRemove.add(trackedView);
                    }
                }

                // Views are removed after the loop, because removing them during iteration over
                // the key set would throw ConcurrentModificationException.
                for (View c : toRemove) {
                    loadingViews.remove(c);
                }
            }
        }
    }
}
