/*
 * Reads the stored id, or on first use makes a random one and saves it with commit(). commit()
 * writes synchronously, so later instances in the app get the same UUID.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made once and kept in the app's shared preferences.
 */
public class SBDeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private UUID uuid;

    public SBDeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        // A stored value that is not a valid UUID makes fromString throw IllegalArgumentException.
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
