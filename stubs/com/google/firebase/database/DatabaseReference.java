// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the local document
// (see FirebaseDatabase); a single-value listener is answered once, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import java.io.IOException;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Posts the answer to the main thread: onDataChange with the node at this path (value null
     * when there is none), or onCancelled when the document cannot be read.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JsonElement document;
                try {
                    document = FirebaseDatabase.readDocument();
                } catch (IOException e) {
                    listener.onCancelled(new DatabaseError(e.getMessage()));
                    return;
                }
                listener.onDataChange(new DataSnapshot(DataSnapshot.walk(document, path)));
            }
        });
    }
}
