// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not available here).
// No server is contacted: the token is a random UUID-based string made once and kept until
// deleteInstanceId drops it; getInstanceId returns an already completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current;
        synchronized (this) {
            if (token == null) {
                token = "fcm-" + UUID.randomUUID().toString();
            }
            current = token;
        }
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    /** Drops the token; the next getInstanceId makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
