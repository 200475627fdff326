package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@code Handler} that consumes {@code ImageMessage}s produced by the
 * {@link ImageRequestManager}. When dequeued, this class takes a loadable at a time and downloads the resource at its
 * url, this post the resulting file to the {@link ImageRequestManager} to be converted into a drawable.
 */
class ImageRequestConsumer extends Handler {

    private static final String TAG = ImageRequestConsumer.class.getSimpleName();
    private final boolean DEBUG = false;

    private final Set<LoadableRequest> activeDownloads;
    private final BlockingQueue<LoadableRequest> queue;
    private AtomicInteger runningTasks = new AtomicInteger();
    private Handler callbackHandler;

    /**
     * Creates and initializes the {@code ImageRequestConsumer}.
     *
     * @param looper the thread's looper
     */
    public ImageRequestConsumer(Looper looper) {
        super(looper);
        activeDownloads = Collections.synchronizedSet(new HashSet<LoadableRequest>());
        queue = new LinkedBlockingQueue<LoadableRequest>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        ImageMessage imageMessage = (ImageMessage) msg.obj;
        this.enqueueRequest(imageMessage.loadable, imageMessage.processor, imageMessage.inflateBitmap);
    }

    /**
     * Enqueue this {@code ILoadable} to download. Checks to see if this {@code URL} is currently being downloaded
     * (in the {@code activeDownloads} collection).  If not, it will add a new
     * {@code LoadableRequest} object to the {@code queue}, then call {@link #next()} to proceed with the download
     *
     * @param loadable        the {@code ILoadable} to download
     * @param drawableFactory the {@code IDrawableProcessor} used to build a {@code Drawable} from the resulting file
     * @param inflateBitmap should the bitmap created by this request be inflated?
     */
    protected void enqueueRequest(ILoadable loadable, IDrawableProcessor drawableFactory, boolean inflateBitmap) {
        boolean alreadyDownloading = false;

        synchronized (activeDownloads) {
            for (LoadableRequest pl : activeDownloads) {
                // A request counts as a duplicate only when both the asset URL and the inflate
                // flag match, so the same URL may be fetched once inflated and once not.
                if (pl.getLoadable().getAssetUrl().equals(loadable.getAssetUrl()) && pl.isInflateBitmap() == inflateBitmap) {
                    alreadyDownloading = true;
                    break;
                }
            }
        }

        // A duplicate is dropped without a new queue entry, but next() still runs so queued work
        // keeps moving.
        if (!alreadyDownloading) {
            LoadableRequest newRequest = new LoadableRequest(loadable, drawableFactory);
            newRequest.setInflateBitmap(inflateBitmap);
            // The queue is unbounded, so add() returning false is not expected; the loadable is
            // told it failed so its caller is not left waiting.
            if (!queue.add(newRequest)) {
                CCLogger.error(TAG, "enqueueRequest: failed to enqueue request for some reason.");
                if (loadable != null) {
                    loadable.didFinishLoad(false);
                }
            }
        }

        next();
    }

    /**
     * Pick the next {@code LoadableRequest} in the {@code queue} and download it.
     */
    private void next() {
        // The counter is put back at once whenever it reaches one or more, so it never limits how
        // many downloads run together.
        if (runningTasks.incrementAndGet() >= 1) {
            runningTasks.decrementAndGet();
        }

        LoadableRequest request = null;

        try {
            // Checking first keeps take() from blocking the worker thread when nothing is queued.
            if (queue.isEmpty()) {
                return;
            }
            
            request = queue.take();
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "next", "queue interrupted!");
            return;
        }
        // Copied to a final local so the anonymous callback below can capture it.
        final LoadableRequest loadableRequest = request;
        final ILoadable loadable = loadableRequest.getLoadable();

        if (loadable == null) {
            return;
        }
        // Saved where LocalLoadableProvider reads it.
        final String assetPath = LocalLoadableProvider.filePath(loadable);
        
        // The temp path is the asset path plus ".tmp"; for example "img/a.png" becomes
        // "img/a.png.tmp".
        String output = getTempPathForFile(assetPath);
        File targetFile = new File(output);
        // A bare file name with no directory part has no parent, so there is nowhere to create the
        // temp file.
        if (targetFile.getParentFile() == null) {
            CCLogger.error(
                    TAG,
                    "next",
                    String.format(
                            "failed to get local file. File will not be dowloaded. loadable=%s, temp=%s",
                            loadable, output));
            return;
        }
        // The result of mkdirs() is ignored; if it fails, createNewFile() throws and the catch
        // below handles it.
        targetFile.getParentFile().mkdirs();
        try {
            targetFile.createNewFile();
        } catch (IOException e) {
            CCLogger.error(TAG, "next", "failed to create temp file.  File will not be downloaded. loadable="
                            + loadable);
            loadable.didFinishLoad(false);
            clear(loadableRequest);
            return;
        }

        final String assetUrl = loadable.getAssetUrl();
        CompassHttpClient client = CompassHttpClient.getInstance();
        client.getFileAsync(assetUrl, null,
                new HttpClientResultCallback<byte[]>() {
                    @Override
                    public void didFinishRequest(int statusCode, HttpHeaders headers, byte[] result) {
                        try {
                            // An asset already on disk is kept as is; the downloaded bytes are
                            // saved only when no file exists at the asset path.
                            if (!new File(assetPath).exists()) {
                                FilesystemUtil.saveDataToFile(result, assetPath);
                            }
                            // success is reported even if saving failed; the UI side checks for the bitmap
                            sendSuccessMessageToUi(loadableRequest);
                        } catch (Exception ignored) {
                        }
                        // The request leaves the active set before the next one starts, so a later
                        // request for the same URL is no longer treated as a duplicate.
                        clear(loadableRequest);
                        runningTasks.decrementAndGet();
                        next();

                    }

                    @Override
                    public void didStartRequest() {
                        // The request is marked active only once the client reports the start, so
                        // a second enqueue in between is not deduped.
                        activeDownloads.add(loadableRequest);
                    }

                    @Override
                    public void didFinishWithError(HubError e) {
                        // Both branches log the same message; a "Forbidden" error is not treated
                        // differently.
                        if ("Forbidden".equals(e.getMessage())) {
                            CCLogger.error(TAG, "next",
                                    String.format(
                                    "FileAsyncHttpResponseHandler.onFailure: Error [e=%s, assetUrl = %s]. Error message = %s]",
                                    e, assetUrl, e.getHubErrorMessage()));
                        } else {
                            CCLogger.error(TAG, "next", String.format(
                                    "FileAsyncHttpResponseHandler.onFailure: Error [e=%s,  assetUrl = %s]. Error message = %s]",
                                    e, assetUrl, e.getHubErrorMessage()));
                        }

                        // On failure the UI is told before the request is cleared and the next one
                        // is started.
                        runningTasks.decrementAndGet();
                        sendRequestFailToUi(loadableRequest);
                        clear(loadableRequest);
                        next();
                    }
                });
    }

    /**
     * Send the uri and handler that this {@code LoadableRequest} called back to the {@code callbackHandler},
     * notifying it that this bitmap is ready.
     *
     * @param request - the loadable request that we downloaded the uri for
     */
    private void sendSuccessMessageToUi(LoadableRequest request) {
        // With inflation on, the bitmap is decoded here on the worker thread, not on the UI
        // thread.
        ResultMessage resultMessage = new ResultMessage();
        if (request.isInflateBitmap()) {
            LocalLoadableProvider provider = new LocalLoadableProvider();
            resultMessage.bitmap = provider.bitmapFromLoadable(request.getLoadable(), true);
        } else {
            // Marks a bitmap-less result as intended, so the UI side does not log it as a missing
            // image.
            resultMessage.bitmapExpected = false;
        }
        resultMessage.request = request;
        Message msg = Message.obtain();
        msg.obj = resultMessage;

        // Results are dropped while no callback handler has been set.
        if (callbackHandler != null) {
            callbackHandler.sendMessage(msg);
        }
    }

    private void sendRequestFailToUi(LoadableRequest request) {
        RequestStatus status = new RequestStatus();
        status.request = request;
        status.status = "fail";
        Message msg = Message.obtain();
        msg.obj = status;

        if (callbackHandler != null) {
            callbackHandler.sendMessage(msg);
        }
    }

    private String getTempPathForFile(String output) {
        return output + ".tmp";
    }

    /**
     * Remove a {@code ILoadable} from the list of {@code activeDownloads}
     *
     * @param pendingLoadable the {@code ILoadable} to remove
     * @return was this {@code ILoadable} removed from the list of {@code activeDownloads}?
     */
    public boolean clear(LoadableRequest pendingLoadable) {
        return activeDownloads.remove(pendingLoadable);
    }

    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
