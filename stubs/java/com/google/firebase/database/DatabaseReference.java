// Stand-in for a Firebase Realtime Database reference: synchronous writes to the in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {
    private static long lastPushMillis;
    private static int pushCounter;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.append(path, pathString));
    }

    /** A new child with a unique key that sorts after every earlier push key. */
    public DatabaseReference push() {
        String key;
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            if (now == lastPushMillis) {
                pushCounter++;
            } else {
                lastPushMillis = now;
                pushCounter = 0;
            }
            key = String.format("-%013d%06d", now, pushCounter);
        }
        return child(key);
    }

    /** The last path segment, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** Stores the value (via Gson, field names as keys) at once; null removes it. */
    public Task<Void> setValue(Object value) {
        db.write(path, value);
        // The task is already complete here; the real one completes when the server confirms the
        // write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(path, value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
