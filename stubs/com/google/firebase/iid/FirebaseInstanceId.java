// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * This app install's identity. Its messaging token is made once per process, as a device keeps
 * one token for every account that signs in on it.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The cloud-messaging token of this install. */
    public String getToken() {
        return token;
    }
}
