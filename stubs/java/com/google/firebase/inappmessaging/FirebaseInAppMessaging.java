// Stand-in for Firebase In-App Messaging, which needs Google Play services: no message is shown.
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
    }
}
