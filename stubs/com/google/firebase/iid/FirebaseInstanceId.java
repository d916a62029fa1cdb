/*
 * Stand-in for Firebase's instance id, whose served versions lack FirebaseInstanceIdService.
 * It keeps one token for the process, made when it is first asked for.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null; Firebase's gives null until one exists.
     */
    public String getToken() {
        return token;
    }
}
