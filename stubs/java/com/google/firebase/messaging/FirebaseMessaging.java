// Stand-in for Firebase Cloud Messaging, which needs Google Play services: no message arrives.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The flag is ignored; the real method stores it.
     */
    public void setAutoInitEnabled(boolean enable) {
    }
}
