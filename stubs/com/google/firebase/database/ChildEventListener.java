// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

/**
 * Receives one event per child of a location (or query): an added event for every existing
 * child at first, then added, changed and removed events as the children change.
 * previousChildName is the key of the child just before this one in the query's order, or null.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called by the stand-in. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** Never called by the stand-in: there are no security rules or network here. */
    void onCancelled(DatabaseError databaseError);
}
