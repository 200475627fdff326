// Stand-in for Firebase's com.google.firebase.appindexing.FirebaseAppIndex: there is no on-device
// index here, so removing links always succeeds.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the links out of the index; links that were not indexed are no error.
     */
    public Task<Void> remove(String... urls) {
        return new Task<>(null);
    }
}
