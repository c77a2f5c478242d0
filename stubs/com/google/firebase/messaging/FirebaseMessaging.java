// Stand-in for Firebase Cloud Messaging: hands out one fixed made-up token per instance; nothing
// is registered with any server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    public static f_2 p = new f_2();

    private static FirebaseMessaging instance;

    private final String token = "stub-token-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A completed task holding this instance's token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
