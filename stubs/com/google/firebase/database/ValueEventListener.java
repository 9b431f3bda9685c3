// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.database;

/** Receives the whole data at a location (or query) once at first and then after every change. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /** Never called by the stand-in: there are no security rules or network here. */
    void onCancelled(DatabaseError databaseError);
}
