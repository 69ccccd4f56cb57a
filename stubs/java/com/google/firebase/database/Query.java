// Stand-in for a Firebase Realtime Database query: single-value reads with orderByChild/equalTo.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderByChildKey;
    private final String equalToValue;

    Query(FirebaseDatabase db, List<String> path, String orderByChildKey, String equalToValue) {
        this.db = db;
        this.path = path;
        this.orderByChildKey = orderByChildKey;
        this.equalToValue = equalToValue;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equalToValue);
    }

    /** Keeps children whose child {@code orderByChild} key is a value whose string form equals value. */
    public Query equalTo(String value) {
        return new Query(db, path, orderByChildKey, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** Reads the data as it is now; onDataChange is posted to the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        JsonElement data = db.read(path);
        if (orderByChildKey != null && equalToValue != null && data != null) {
            JsonObject matches = new JsonObject();
            if (data.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject().entrySet()) {
                    JsonElement child = e.getValue();
                    JsonElement v = child.isJsonObject() ? child.getAsJsonObject().get(orderByChildKey) : null;
                    // This matches by string form, unlike the real query, which compares typed
                    // values, so "5" does not match the number 5.
                    if (v != null && v.isJsonPrimitive() && equalToValue.equals(v.getAsString())) {
                        matches.add(e.getKey(), child);
                    }
                }
            }
            data = matches.size() == 0 ? null : matches;
        }
        DataSnapshot snapshot = new DataSnapshot(getRef(), data);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
