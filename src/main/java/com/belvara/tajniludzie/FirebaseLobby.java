/*
 * Adds nothing to OnlineLobby except requiring a FirebaseConnection at construction.
 */
package com.belvara.tajniludzie;

/**
 * The lobby screen joined to a FirebaseConnection.
 */
public class FirebaseLobby extends OnlineLobby {
    FirebaseLobby(FirebaseConnection connection) {
        super(connection);
    }
}
