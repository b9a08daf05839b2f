/*
 * Stand-in for Firebase Cloud Messaging (not served): this device's token, made once per process,
 * and the topics it is subscribed to.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // New in each process; Firebase keeps the token across restarts.
            token = UUID.randomUUID().toString();
        }
        return Task.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Task.forResult(null);
    }
}
