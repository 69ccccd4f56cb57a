// Stand-in for the Firebase Instance ID client: a random id and token kept per FirebaseApp.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> INSTANCES = new WeakHashMap<>();

    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private final String token = id + ":" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, a -> new FirebaseInstanceId());
        }
    }

    /**
     * The task is already complete, and the id and token are new for each instance object, while
     * Firebase keeps the id across restarts and gets the token from its servers.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
