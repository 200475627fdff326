package com.pelnenix.bearing.client.eventguide.sync;

import java.util.Observable;

/**
 * The sync state that screens show (AViewController's sync indicators). Changed and observed on
 * the main thread only.
 */
public class SyncObservable extends Observable {

    public static final int STATE_IDLE = 0;
    /** A down sync pass is running (small spinner). */
    public static final int STATE_SYNCING = 1;
    /** Big sync steps, as EventBigsyncTask reports them: downloading, unpacking, cleaning up. */
    public static final int STATE_BIG_SYNC_DOWNLOADING = 2;
    public static final int STATE_BIG_SYNC_UNPACKING = 3;
    public static final int STATE_BIG_SYNC_CLEANING = 4;
    public static final int STATE_BIG_SYNC_FAILED = 5;

    private int syncState = STATE_IDLE;

    public int getSyncState() {
        return syncState;
    }

    /**
     * Package-private: only the sync package changes the state.
     */
    void setSyncState(int syncState) {
        this.syncState = syncState;
        // Without setChanged, notifyObservers does nothing; observers are told even when the state
        // is the same.
        setChanged();
        notifyObservers(syncState);
    }
}
