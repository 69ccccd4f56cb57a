// Stand-in for the Firebase Cloud Messaging client: records topic subscriptions in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public class FirebaseMessaging {
    private static final Map<FirebaseApp, FirebaseMessaging> INSTANCES = new WeakHashMap<>();

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    /** The instance of the default FirebaseApp. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, a -> new FirebaseMessaging());
        }
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // No name check here; the real client rejects topic names outside [a-zA-Z0-9-_.~%]{1,900}.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** Read-back for tests: the topics subscribed so far. */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
