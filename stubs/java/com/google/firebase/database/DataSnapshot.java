// Stand-in for a Firebase Realtime Database snapshot: an immutable copy of a JSON subtree.
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final JsonElement data; // null when nothing is there

    DataSnapshot(DatabaseReference ref, JsonElement data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        JsonElement node = data;
        for (String key : FirebaseDatabase.append(List.of(), path)) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    /** Children ordered by key (integer keys first, numerically, then the rest as strings). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data != null && data.isJsonObject()) {
            List<String> keys = new ArrayList<>(data.getAsJsonObject().keySet());
            keys.sort(DataSnapshot::compareKeys);
            for (String key : keys) {
                children.add(new DataSnapshot(ref.child(key), data.getAsJsonObject().get(key)));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return data != null && data.isJsonObject() ? data.getAsJsonObject().size() : 0;
    }

    /** The subtree mapped by Gson (field names as keys), or null when nothing is there. */
    public <T> T getValue(Class<T> valueType) {
        // Gson maps fields directly here; the real client maps through getters, public fields and
        // a no-argument constructor.
        return data == null ? null : FirebaseDatabase.GSON.fromJson(data, valueType);
    }

    private static int compareKeys(String a, String b) {
        Long x = asInt(a);
        Long y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Long asInt(String key) {
        if (!key.matches("-?[0-9]{1,18}")) {
            return null;
        }
        return Long.parseLong(key);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + data + " }";
    }
}
