// Stand-in for Firebase Instance ID's result (see FirebaseInstanceId): the device's id and push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
