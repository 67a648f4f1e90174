/*
 * Gathers the helpers that both connections call. Toasts and the end dialog post themselves to the
 * UI thread. The menu builds its dialog directly and routes each choice back to the connection:
 * restartGame, or disconnect followed by goToMainScreen.
 */
package com.belvara.tajniludzie;

import android.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Toasts, dialogs and parsing that both connections use; each may be called from any thread that
 * says so below.
 */
class DuplicateCode {
    /** Safe from network and timer threads. */
    static void showToast(String text, MainActivity activity) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    /** "3,17,0" split at the commas gives [3, 17, 0]. */
    static List<Integer> toIntList(List<String> list) {
        List<Integer> ints = new ArrayList<>();
        for (String value : list) {
            // An entry that is not an integer throws NumberFormatException out of this method; an
            // empty list gives an empty list.
            ints.add(Integer.parseInt(value));
        }
        return ints;
    }

    /**
     * Safe from a timer thread. The team with no cards left wins; after the killer, confirmCard has
     * passed the turn to the winner. Only the master can restart from here.
     */
    static void showEndDialogOnline(MainActivity activity, BasicConnection connection) {
        activity.runOnUiThread(() -> {
            WordsData wordsData = connection.networkData.wordsData;
            // With remain_pink 3, remain_blue 2 and turn BLUE_GUESSER, pink_wins is false and blue
            // wins. Once remain_blue is 0, blue wins whatever the turn, unless remain_pink is 0
            // too.
            boolean pink_wins = wordsData.remain_pink <= 0
                    || (wordsData.remain_blue > 0 && wordsData.turn == GlobalData.PINK_GUESSER);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(pink_wins ? R.string.pinkWins : R.string.blueWins);
            if (connection.networkData.isMaster()) {
                builder.setPositiveButton(R.string.restart, (dialog, which) -> connection.restartGame());
            }
            builder.show();
        });
    }

    static void showMenuDialogOnline(MainActivity activity, BasicConnection connection) {
        showMenu(activity, connection, false);
    }

    static void showMenuDialogOnlineMaster(MainActivity activity, BasicConnection connection) {
        showMenu(activity, connection, true);
    }

    /**
     * Leave takes this player to the start screen; the master's menu also restarts the game.
     */
    private static void showMenu(MainActivity activity, BasicConnection connection, boolean master) {
        String leave = activity.getString(R.string.leave);
        String[] items = master ? new String[]{activity.getString(R.string.restart), leave} : new String[]{leave};
        new AlertDialog.Builder(activity).setItems(items, (dialog, which) -> {
            // The master sees restart then leave, so 0 restarts and 1 leaves. Other players see
            // only leave, whose index 0 falls to the else branch.
            if (master && which == 0) {
                connection.restartGame();
            } else {
                connection.disconnect();
                connection.goToMainScreen();
            }
        }).show();
    }
}
