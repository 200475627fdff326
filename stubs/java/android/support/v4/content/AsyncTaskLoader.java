// Stand-in for android.support.v4.content.AsyncTaskLoader (Android support library v4), written from this project's callers.
package android.support.v4.content;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;

import java.util.concurrent.Executor;

/**
 * A loader whose {@link #loadInBackground} runs on a worker thread; the result comes back on the
 * main thread. A load cancelled or superseded hands its result to {@link #onCanceled}.
 */
public abstract class AsyncTaskLoader<D> extends Loader<D> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    volatile LoadTask mTask;
    volatile LoadTask mCancellingTask;

    final class LoadTask implements Runnable {
        volatile boolean cancelled;
        volatile boolean finished;

        @Override
        public void run() {
            D data = null;
            try {
                if (!cancelled) {
                    data = onLoadInBackground();
                }
            } catch (OperationCanceledException e) {
                if (!cancelled) {
                    throw e;
                }
            } finally {
                finished = true;
            }
            final D result = data;
            MAIN.post(() -> {
                if (cancelled) {
                    dispatchOnCancelled(this, result);
                } else {
                    dispatchOnLoadComplete(this, result);
                }
            });
        }

        boolean cancel() {
            if (finished) {
                return false;
            }
            cancelled = true;
            return true;
        }
    }

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        cancelLoad();
        mTask = new LoadTask();
        executePendingTask();
    }

    @Override
    protected boolean onCancelLoad() {
        if (mTask == null) {
            return false;
        }
        if (!mStarted) {
            mContentChanged = true;
        }
        if (mCancellingTask != null) {
            // A cancelled load is still running: the waiting one is simply dropped.
            mTask = null;
            return false;
        }
        boolean cancelled = mTask.cancel();
        if (cancelled) {
            mCancellingTask = mTask;
            cancelLoadInBackground();
        }
        mTask = null;
        return cancelled;
    }

    void executePendingTask() {
        // Unlike the support library, where setUpdateThrottle can make a new load wait until a set
        // time after the last one completed, this stub starts every pending task at once unless a
        // cancelled one is still running.
        if (mCancellingTask == null && mTask != null) {
            mExecutor.execute(mTask);
        }
    }

    void dispatchOnCancelled(LoadTask task, D data) {
        onCanceled(data);
        if (mCancellingTask == task) {
            rollbackContentChanged();
            mCancellingTask = null;
            deliverCancellation();
            executePendingTask();
        }
    }

    void dispatchOnLoadComplete(LoadTask task, D data) {
        if (mTask != task) {
            dispatchOnCancelled(task, data);
        } else if (isAbandoned()) {
            onCanceled(data);
        } else {
            commitContentChanged();
            mTask = null;
            deliverResult(data);
        }
    }

    public abstract D loadInBackground();

    protected D onLoadInBackground() {
        return loadInBackground();
    }

    public void cancelLoadInBackground() {
    }

    public boolean isLoadInBackgroundCanceled() {
        return mCancellingTask != null;
    }

    /** Receives the result of a load that was cancelled, to free it. */
    public void onCanceled(D data) {
    }
}
