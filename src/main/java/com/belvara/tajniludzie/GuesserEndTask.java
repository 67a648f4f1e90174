package com.belvara.tajniludzie;

import java.util.TimerTask;

/**
 * Opens the end dialog 2 s after the game ends.
 */
class GuesserEndTask extends TimerTask {
    final FirebaseConnection connection;

    GuesserEndTask(FirebaseConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        DuplicateCode.showEndDialogOnline(connection.activity, connection);
    }
}
