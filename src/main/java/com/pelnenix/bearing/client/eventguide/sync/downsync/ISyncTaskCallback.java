package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Receives the progress messages a sync task sends while it runs.
 */
public interface ISyncTaskCallback {

    /**
     * The type of the message is up to the task that sends it.
     */
    void sendMessage(Object message);
}
