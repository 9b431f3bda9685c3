// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

import java.util.Collections;

/**
 * Entry point of the in-memory database: one tree for the whole process, filled at start from the
 * class-path resource /firebase-seed.json.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /**
     * For tests only: puts the whole tree back to the seed and drops every listener, so that events
     * already posted to the main looper are not delivered either.
     */
    public static void resetForTests() {
        LocalTree.reset();
    }
}
