// Stand-in for the Firebase Realtime Database client: one in-memory JSON tree per FirebaseApp.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static final Map<FirebaseApp, FirebaseDatabase> INSTANCES = new WeakHashMap<>();

    private final FirebaseApp app;
    private JsonElement root; // null when the database is empty
    private boolean persistenceEnabled;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, FirebaseDatabase::new);
        }
    }

    public FirebaseApp getApp() {
        return app;
    }

    /** Accepted and remembered only; the stand-in keeps everything in memory anyway. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        // Nothing is checked here; the real client throws when this is called after the instance
        // was first used.
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** "/a/b" or "a/b". */
    public DatabaseReference getReference(String path) {
        // Keys are not checked here; the real client rejects paths holding '.', '#', '$', '[' or
        // ']'.
        return getReference().child(path);
    }

    static List<String> append(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    /** A copy of the subtree at path, or null when nothing is there. */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node == null ? null : node.deepCopy();
    }

    /** Replaces the subtree at path; null (or an empty object) removes it. */
    synchronized void write(List<String> path, Object value) {
        JsonElement tree = value == null ? null : GSON.toJsonTree(value);
        if (tree != null && (tree.isJsonNull() || (tree.isJsonObject() && tree.getAsJsonObject().size() == 0))) {
            tree = null;
        }
        root = put(root, path, 0, tree);
    }

    private static JsonElement put(JsonElement node, List<String> path, int i, JsonElement value) {
        if (i == path.size()) {
            return value;
        }
        JsonObject obj = node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
        JsonElement child = put(obj.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            obj.remove(path.get(i));
        } else {
            obj.add(path.get(i), child);
        }
        return obj.size() == 0 ? null : obj; // Firebase keeps no empty nodes
    }
}
