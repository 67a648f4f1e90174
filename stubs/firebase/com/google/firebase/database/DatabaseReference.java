package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for a path in the Firebase Realtime Database, through one device's connection; see
 * FirebaseDatabase.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    /**
     * Returns nothing here, whereas Firebase returns a Task that completes once the server has the
     * write.
     */
    public void setValue(Object value) {
        FirebaseDatabase.write(path, Collections.singletonMap("", value));
    }

    /** Writes every relative path of the map as one change. */
    public void updateChildren(Map<String, Object> values) {
        FirebaseDatabase.write(path, values);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }
}
