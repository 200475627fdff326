// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an
// operation, here always already finished, that tells a failure listener if it failed.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final Exception failure;

    /**
     * A finished task; failure is null when it succeeded.
     */
    public Task(Exception failure) {
        this.failure = failure;
    }

    /**
     * Calls the listener at once on the caller's thread; the real Task runs it on the main thread.
     */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
