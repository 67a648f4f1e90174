package com.belvara.tajniludzie;

import java.util.TimerTask;

/**
 * Opens the end dialog 2 s after the game ends; refreshGame passes the same connection for both
 * fields.
 */
class GuesserEndTask extends TimerTask {
    final FirebaseConnection connection;
    final FirebaseConnection firebaseConnection;

    GuesserEndTask(FirebaseConnection connection, FirebaseConnection firebaseConnection) {
        super();
        this.connection = connection;
        this.firebaseConnection = firebaseConnection;
    }

    @Override
    public void run() {
        DuplicateCode.showEndDialogOnline(connection.activity, firebaseConnection);
    }
}
