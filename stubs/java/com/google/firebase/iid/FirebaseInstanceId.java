// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the instance id and its
// push token are made on this device, kept until deleteInstanceId().
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        }
        return id;
    }

    /**
     * The push token of this instance, made on first use.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /**
     * Forgets the id and its token; the next call makes new ones.
     */
    public synchronized void deleteInstanceId() throws IOException {
        // The real one blocks on network I/O and must not run on the main thread.
        id = null;
        token = null;
    }
}
