// Stand-in for the Firebase Instance ID result: the instance id and its token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
