// Stand-in for the Firebase Realtime Database's ValueEventListener: receives a node's value or
// the read failure.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
