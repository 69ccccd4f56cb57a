/*
 * Loads the app's keys from manifest meta-data and the Firebase Remote Config values in one init()
 * call. The remote getters dereference the instance made in init(), so they need init() to have
 * returned true first. Defaults are set before the fetch, so the getters return them before the
 * fetch completes or when it fails. init() reports only through onConfigLoaded and never calls
 * onConfigChanged.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sb.sonicboomlibrary.R;

/**
 * The app's keys from its manifest meta-data and the remote settings, with the library's defaults
 * (R.xml.remoteconfigdefaults) where the server has none.
 */
public class SBRemoteConfig {

    public interface ConfigListener {
        void onConfigLoaded(SBRemoteConfig sbRemoteConfig);
        void onConfigChanged(SBRemoteConfig sbRemoteConfig);
    }

    private ConfigListener mListener;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private String mApiKey;
    private String mAppId;

    public SBRemoteConfig(ConfigListener listener) {
        mListener = listener;
    }

    /**
     * Returns false, after onConfigLoaded(null), when the app has no SonicboomApiKey meta-data;
     * otherwise fetches the remote values and reports onConfigLoaded(this) once they are active.
     */
    public boolean init(Context context) {
        Bundle metaData = null;
        try {
            // A missing package is only printed: metaData stays null and init reports failure
            // below.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (metaData == null || metaData.get("SonicboomApiKey") == null) {
            mListener.onConfigLoaded(null);
            return false;
        }
        // get().toString() also accepts a key the manifest stored as a number, while getString for
        // the app id yields null when that entry is missing or not a string.
        mApiKey = metaData.get("SonicboomApiKey").toString();
        mAppId = metaData.getString("SonicboomAppId");

        // The default Firebase app has to exist before getInstance can return the remote config.
        FirebaseApp.initializeApp(context);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remoteconfigdefaults);
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation happens only on success; on failure the listener still gets this
                    // instance, and the getters keep serving defaults or values activated earlier.
                    mFirebaseRemoteConfig.activateFetched();
                }
                mListener.onConfigLoaded(SBRemoteConfig.this);
            }
        });
        return true;
    }

    /**
     * The context argument is ignored; the key comes from init().
     */
    public String getInitCode(Context context) {
        return mApiKey;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getCompanyId() {
        return mFirebaseRemoteConfig.getString("company_id");
    }

    public int getSendType() {
        // Remote numbers come back as long; the cast keeps the low 32 bits, so values outside the
        // int range wrap.
        return (int) mFirebaseRemoteConfig.getLong("send_type");
    }

    public int getReceiveType() {
        return (int) mFirebaseRemoteConfig.getLong("receive_type");
    }

    public int getPartnerId() {
        return (int) mFirebaseRemoteConfig.getLong("partner_id");
    }

    public int getNotificationInterval() {
        return (int) mFirebaseRemoteConfig.getLong("notification_interval");
    }

    public boolean isGeofencing() {
        return mFirebaseRemoteConfig.getBoolean("geofencing");
    }

    public boolean isValidateConstraint() {
        return mFirebaseRemoteConfig.getBoolean("validate_constraint");
    }

    public boolean isNotifyMessageReceived() {
        return mFirebaseRemoteConfig.getBoolean("notify_message_received");
    }

    public double getGeofenceLatitude() {
        return mFirebaseRemoteConfig.getDouble("geofence_latitude");
    }

    public double getGeofenceLongitude() {
        return mFirebaseRemoteConfig.getDouble("geofence_longitude");
    }

    public float getGeofenceRadius() {
        // Compared in SBGeofencing with Location.distanceBetween results, which are in metres.
        return (float) mFirebaseRemoteConfig.getDouble("geofence_radius");
    }
}
