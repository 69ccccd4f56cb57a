// Stand-in for the Firebase Remote Config info: only the settings in use.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
