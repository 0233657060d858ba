// Stand-in for Firebase Instance ID: without Google Play services its task fails.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Always failed, so success listeners never run, unlike the real task.
        return Tasks.forException(new IllegalStateException("Google Play services is not available"));
    }
}
