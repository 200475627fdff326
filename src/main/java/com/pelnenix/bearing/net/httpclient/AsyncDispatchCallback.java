package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

/**
 * Main callbacks interface for the AsyncHttpDispatch that has its handleable cases
 * (<code>onComplete</code> and <code>onError</code>) subdivided into two subhandlers each, so
 * that you may again handle the processing of the complete/error asynchronously in a background
 * thread in the asynchronous subhandler (<code>onBackgroundComplete</code> or
 * <code>onBackgroundError</code>) but still redirect back to the UI thread after background
 * processing has finished in the follow-up subhandler (<code>onPostExecuteComplete</code> or
 * <code>onPostExecuteError</code>).
 * <p>
 * The callbacks in this interface are invoked on a particular thread for each, which is
 * indicated by the JavaDoc comment for each invokeable method.
 */
public abstract class AsyncDispatchCallback extends HttpDispatch.Callback {
    
    public AsyncDispatchCallback() {
        super();
    }
    
    /**
     * Invoked from {@link HttpDispatch.Callback#onComplete}
     * <p>
     * This is the normal place to handle the processing of the response in a background thread,
     * but UI operations (including Activity-related operations) should be well planned.
     * <p>
     * This handler is invoked on a background thread.
     */
    public abstract void onBackgroundComplete(final HttpRequestDetails request, 
            final JsonHttpResult result);
    
    /**
     * Invoked from {@link HttpDispatch.Callback#onError}
     * <p>
     * This is the normal place to handle the processing of the error in a background thread,
     * but UI operations (including Activity-related operations) should be well planned.
     * <p>
     * This handler is invoked on a background thread.
     */
    public abstract void onBackgroundError(final HttpRequestDetails request, 
            final ErrorHttpResult result);
    
    /**
     * Invoked after <code>onBackgroundComplete</code>, <b>but on the UI thread</b>.
     * <p>
     * This is the place to handle the result of a successful request.
     * <p>
     * This handler is invoked on the UI thread.
     */
    public void onPostExecuteComplete(final HttpRequestDetails request, 
            final JsonHttpResult result) { }// does nothing by default

    /**
     * Invoked after <code>onBackgroundError</code>, <b>but on the UI thread</b>.
     * <p>
     * This is the place to handle the result of a failed request.
     * <p>
     * This handler is invoked on the UI thread.
     */
    public void onPostExecuteError(final HttpRequestDetails request, 
            final ErrorHttpResult result) { }// does nothing by default
    
    /**
     * Final so subclasses cannot skip the background then UI-thread sequence; alwaysDeferRetry is
     * ignored here.
     */
    @Override
    public final void onComplete(final HttpRequestDetails request, 
            final JsonHttpResult result,
            final boolean alwaysDeferRetry) {
        
        // The request and result are handed to a pooled background task, so onComplete returns at
        // once and onBackgroundComplete never runs on the calling thread.
        new BackgroundCompletionTask(this, request, result)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Final for the same reason as onComplete; alwaysDeferRetry is ignored here as well.
     */
    @Override
    public final void onError(final HttpRequestDetails request, 
            final ErrorHttpResult result,
            final boolean alwaysDeferRetry) {
        
        // Same hand-off as onComplete, but routed to the error pair of handlers.
        new BackgroundErrorTask(this, request, result)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Shared base implementation for the completion and error tasks. Calls to the callback are
     * handled in subclasses.
     */
    private static abstract class BackgroundBaseTask extends AsyncTask<Void, Void, Void> {

        protected final AsyncDispatchCallback callback;
        protected final HttpRequestDetails request;
        /**
         * Stored as the common supertype; each subclass casts it back to the type its constructor
         * accepted, so the cast cannot fail.
         */
        protected final HttpResult result;
        
        /**
         * Initialize a new asynchronous background task.
         */
        private BackgroundBaseTask(final AsyncDispatchCallback callback, 
                final HttpRequestDetails request,
                final HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }
    }
    
    /**
     * Implementation of the asynchronous task to run the <code>onBackgroundComplete</code>
     * callback and then the <code>onPostExecuteComplete</code> callback.
     */
    private static class BackgroundCompletionTask extends BackgroundBaseTask {

        private BackgroundCompletionTask(final AsyncDispatchCallback callback, 
                final HttpRequestDetails request,
                final JsonHttpResult result) {
            super(callback, request, result);
        }
        
        @Override
        protected Void doInBackground(final Void... params) {
            // Runs on a pool thread. If it throws, the task fails and onPostExecuteComplete is
            // never called.
            callback.onBackgroundComplete(request, (JsonHttpResult) result);
            return null;
        }
        
        @Override
        protected void onPostExecute(final Void result0) {
            super.onPostExecute(result0);
            // onPostExecute runs on the UI thread only after doInBackground has returned, which
            // gives the background-then-UI order.
            callback.onPostExecuteComplete(request, (JsonHttpResult) result);
        }
        
    }
     
    /**
     * Implementation of the asynchronous task to run the <code>onBackgroundError</code>
     * callback and then the <code>onPostExecuteError</code> callback.
     */
    private static class BackgroundErrorTask extends BackgroundBaseTask {

        private BackgroundErrorTask(final AsyncDispatchCallback callback, 
                final HttpRequestDetails request,
                final ErrorHttpResult result) {
            super(callback, request, result);
        }
        
        @Override
        protected Void doInBackground(final Void... params) {
            callback.onBackgroundError(request, (ErrorHttpResult) result);
            return null;
        }
        
        @Override
        protected void onPostExecute(final Void result0) {
            super.onPostExecute(result0);
            // Runs on the UI thread after onBackgroundError has finished.
            callback.onPostExecuteError(request, (ErrorHttpResult) result);
        }
    }
}
