// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

/**
 * Returned by DatabaseReference.onDisconnect(). The app only asks for it and calls nothing on it;
 * the in-memory database never disconnects, so there is nothing to schedule.
 */
public class OnDisconnect {

    OnDisconnect() {
    }
}
