package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One kind of sync (database, attendees, contacts, themes, user data...), run on a background
 * thread; with a messenger it reports when it is done.
 */
public interface ISyncTask {

    /**
     * Runs the sync without reporting its end to anyone.
     */
    void sync() throws InterruptedException;

    /**
     * Like sync(), but tells the messenger when the sync is done.
     */
    void sync(Messenger callback) throws InterruptedException;

    /** Asks a running sync to stop as soon as it can. */
    void interrupt();
}
