// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.auth;

/** The result of a successful sign-in or sign-up. */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
