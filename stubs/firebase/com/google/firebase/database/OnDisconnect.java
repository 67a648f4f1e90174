package com.google.firebase.database;

/**
 * Stand-in for the operations that the server runs when a connection drops; the FirebaseDatabase
 * stand-in runs them on goOffline().
 */
public class OnDisconnect {
    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Returns no Task, unlike Firebase's removeValue.
     */
    public void removeValue() {
        synchronized (FirebaseDatabase.class) {
            database.onDisconnect.add(path);
        }
    }
}
