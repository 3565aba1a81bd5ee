// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry serves
// with FirebaseInstanceIdService: hands out this install's push token.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    // Made on the first call and kept for the life of the process
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
