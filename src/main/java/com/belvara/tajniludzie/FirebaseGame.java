/*
 * Adds nothing to OnlineGame except requiring a FirebaseConnection at construction.
 */
package com.belvara.tajniludzie;

/**
 * The game screen joined to a FirebaseConnection.
 */
public class FirebaseGame extends OnlineGame {
    FirebaseGame(FirebaseConnection connection) {
        super(connection);
    }
}
