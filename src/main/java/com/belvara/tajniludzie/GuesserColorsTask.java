/*
 * Timer task that, when fired, asks the connection's activity to run showAllColorsGuessers on the
 * UI thread.
 */
package com.belvara.tajniludzie;

import java.util.TimerTask;

class GuesserColorsTask extends TimerTask {
    final FirebaseConnection connection;

    GuesserColorsTask(FirebaseConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.activity.runOnUiThread(connection::showAllColorsGuessers);
    }
}
