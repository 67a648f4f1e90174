/*
 * Timer task that, when fired, asks the connection's activity to run showAllColorsCaptains on the
 * UI thread.
 */
package com.belvara.tajniludzie;

import java.util.TimerTask;

class CaptainColorsTask extends TimerTask {
    final FirebaseConnection connection;

    CaptainColorsTask(FirebaseConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.activity.runOnUiThread(connection::showAllColorsCaptains);
    }
}
