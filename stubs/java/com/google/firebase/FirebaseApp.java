// Stand-in for the Firebase core client: named apps kept in a static in-memory map.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.name = name;
        this.options = options;
    }

    /** Makes the default app, or returns it when it already exists. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            // Options are all null here; the real call reads them from the app's resources and
            // gives null when none are found.
            return app != null ? app
                    : initializeApp(context, new FirebaseOptions.Builder().build(), DEFAULT_APP_NAME);
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            if (APPS.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(context, name, options);
            APPS.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    /**
     * Test hook: forgets every app. Auth, database, remote config, instance id and messaging
     * state is kept per app object, so apps made after this start empty.
     */
    public static void clearInstancesForTest() {
        synchronized (APPS) {
            APPS.clear();
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
