/*
 * Turns the progress of one bundled event's unpacking into overall splash-screen progress. Asset
 * unpacking and database unpacking each count for half of an event. The caller sets the base
 * progress for each event through setTotalProgress and chooses the phase through setUsingAssets,
 * and errors only set _failed for the caller to read.
 */
package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;

public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate
{
    private static final String TAG = "BundledEventUnpackDelegate";

    int _assetCompletion = 0;
    int _dbCompletion = 0;
    final int _totalIncrement;
    int _totalProgress;
    boolean _usingAssets;
    boolean _failed;
    private final StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate;

    public BundledEventUnpackDelegate(
            StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate,
            int incrementBy, int totalProgress)
    {
        this.unpackProgressDelegate = unpackProgressDelegate;
        _totalIncrement = incrementBy;
        _totalProgress = totalProgress;
    }

    public void setTotalProgress(int progress)
    {
        _totalProgress = progress;
    }

    public void setUsingAssets(boolean usingAssets)
    {
        _usingAssets = usingAssets;
    }

    protected void publishProgress(int assets, int db)
    {
        // For example, with _totalIncrement 10, assets 50 and db 25, the published value is
        // ceil(10 × 0.75) = 8 plus _totalProgress.
        final float SCALE = 100.0f;
        unpackProgressDelegate.publishUnpackProgress(
                (int) Math.ceil(_totalIncrement * ((assets + db) / SCALE)) + _totalProgress);
    }

    @Override
    public void processDidUpdateToPercentComplete(int progress)
    {
        if (_usingAssets)
        {
            // Halves the phase percentage because each phase is worth half of an event, so 100
            // becomes 50 and 99 becomes 50.
            _assetCompletion = (int) Math.ceil(progress / 2f);
        }
        else
        {
            _dbCompletion = (int) Math.ceil(progress / 2f);
        }

        publishProgress(_assetCompletion, _dbCompletion);
    }

    @Override
    public void processDidComplete(Object sender)
    {}

    @Override
    public void processDidError(String tag, Exception ex)
    {
        // Only sets the flag; unpacking is not stopped from here.
        _failed = true;
    }
}
