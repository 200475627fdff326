package com.pelnenix.bearing.client.util.resource.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Shows a default bitmap (which may be null) while the real image loads, and remembers the task
 * or pending download that will replace it.
 */
public class AsyncDrawable extends BitmapDrawable implements IAsyncDrawable
{
    /**
     * Weak so the drawable does not keep a finished or dropped task alive. getWorkerTask then
     * returns null.
     */
    private final WeakReference<WorkerTask<?>> taskRef;
    private final PendingLoadableState pendingState;

    public AsyncDrawable(Resources res, Bitmap bitmap, WorkerTask<?> task)
    {
        super(res, bitmap);
        taskRef = new WeakReference<WorkerTask<?>>(task);
        pendingState = null;
    }

    public AsyncDrawable(Resources res, Bitmap bitmap, PendingLoadableState pending)
    {
        super(res, bitmap);
        // A pending download has no task. The empty reference makes getWorkerTask return null, and
        // pendingState is null for the other constructor.
        taskRef = new WeakReference<WorkerTask<?>>(null);
        pendingState = pending;
    }

    public WorkerTask<?> getWorkerTask()
    {
        return taskRef.get();
    }

    @Override
    public PendingLoadableState getPendingLoadableState()
    {
        return pendingState;
    }
}
