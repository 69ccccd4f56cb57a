// Stand-in for the Firebase Remote Config client: XML defaults plus in-memory "server" values.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    /** What fetch() returns, shared by all apps; empty unless a test or run fills it. */
    public static final Map<String, String> serverValues = new ConcurrentHashMap<>();

    private static final Map<FirebaseApp, FirebaseRemoteConfig> INSTANCES = new WeakHashMap<>();

    private final FirebaseApp app;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched; // null until fetched, and again once activated

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** The instance of the default FirebaseApp. */
    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, FirebaseRemoteConfig::new);
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        FirebaseRemoteConfigSettings current = settings;
        return () -> current;
    }

    /** Reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}. */
    public void setDefaults(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "Could not read the defaults XML", e);
        } finally {
            parser.close();
        }
        synchronized (this) {
            defaults = parsed;
        }
    }

    public Task<Void> fetch() {
        return fetch(43200L);
    }

    /** Copies {@link #serverValues} into the fetched values; the cache expiration is ignored. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Firebase fetches from its servers asynchronously, honouring the cache expiration and
        // possibly failing or being throttled; this stub copies the shared static map at once and
        // never fails.
        synchronized (this) {
            // Because serverValues is static, every app fetches the same values here, while
            // Firebase fetches each app's own project configuration.
            fetched = new HashMap<>(serverValues);
        }
        return Tasks.forResult(null);
    }

    /** Makes the fetched values active; false when nothing was fetched since the last activation. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public boolean getBoolean(String key) {
        return getString(key).trim().matches("(?i)1|true|t|yes|y|on");
    }
}
