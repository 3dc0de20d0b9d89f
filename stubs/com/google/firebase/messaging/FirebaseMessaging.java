// Stand-in for Firebase Cloud Messaging (stubs/): firebase-messaging is served only as an AAR, and its push tokens come from Google's servers, which cannot be reached here.
// FirebaseMessaging: getToken() succeeds with a token that stays until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized Task<String> getToken() {
        // The token is a random UUID with its hyphens dropped, made locally rather than issued by
        // FCM.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token);
    }

    public synchronized Task<Void> deleteToken() { token = null; return new Task<>(null); }
}
