package com.pelnenix.bearing.client.util.resource.drawable;

/**
 * A placeholder drawable that knows which load will replace it.
 */
public interface IAsyncDrawable
{
    /**
     * AsyncDrawable returns null here when it was built for a worker task.
     */
    PendingLoadableState getPendingLoadableState();
}
