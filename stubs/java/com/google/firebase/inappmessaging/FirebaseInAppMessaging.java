// Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging), which no
// registry here serves: only the members the app calls. It keeps the display component the app
// registers; with no campaign server on this machine no message is ever handed to it.
package com.google.firebase.inappmessaging;

public final class FirebaseInAppMessaging {

    private static FirebaseInAppMessaging instance;
    private FirebaseInAppMessagingDisplay displayComponent;

    private FirebaseInAppMessaging() {
    }

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) instance = new FirebaseInAppMessaging();
        return instance;
    }

    public void setMessageDisplayComponent(FirebaseInAppMessagingDisplay displayComponent) {
        this.displayComponent = displayComponent;
    }
}
