// Stand-in for Firebase In-App Messaging's display callbacks (not served here); the app calls none.
package com.google.firebase.inappmessaging;

public interface FirebaseInAppMessagingDisplayCallbacks {
}
