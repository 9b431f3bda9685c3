// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** An account of the in-memory sign-in service. */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** No mail is sent from here; the task simply succeeds. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
