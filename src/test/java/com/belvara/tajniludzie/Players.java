/*
 * Drives players through the real UI. Each player is a fresh MainActivity whose name and code
 * fields are filled before its new-game or join button is pressed. inLobby and game build on
 * player and wait, through waitFor, until each connection has a role in the lobby or a full board
 * in the game. all keeps every activity made, so close can shut the connections still open.
 */
package com.belvara.tajniludzie;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Players, each its own MainActivity started from the start screen, and waits for what the
 * connections bring.
 */
class Players {
    /**
     * Kept in creation order; NetworkTest uses the first one as the context for a connection it
     * makes by hand.
     */
    final List<MainActivity> all = new ArrayList<>();

    MainActivity player(String name, String code) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        all.add(activity);
        ((EditText) activity.findViewById(R.id.userName)).setText(name);
        ((EditText) activity.findViewById(R.id.gameCode)).setText(code);
        // A null code means hosting: the code field stays empty and newGameButton is pressed.
        activity.findViewById(code == null ? R.id.newGameButton : R.id.joinGameButton).performClick();
        return activity;
    }

    /** A player in the lobby whose role is known. */
    MainActivity inLobby(String name, String code) {
        MainActivity activity = player(name, code);
        // Reaching the lobby screen alone is not enough; the role must also differ from -1.
        waitFor(() -> screen(activity) instanceof OnlineLobby && connection(activity).networkData.getRole() != -1);
        return activity;
    }

    /** ala: the master and pink captain, bob: blue captain, cid: pink guesser, dan: blue guesser. */
    MainActivity[] game() {
        MainActivity master = inLobby("ala", null);
        String code = code(master);
        // The players join one after another and each waits for its role, so every seat is chosen
        // with the earlier ones already taken.
        MainActivity[] players = {master, inLobby("bob", code), inLobby("cid", code), inLobby("dan", code)};
        master.findViewById(R.id.startButton).performClick();
        for (MainActivity player : players) {
            waitFor(() -> screen(player) instanceof OnlineGame && board(player).getChildCount() == WordsData.CARDS);
        }
        return players;
    }

    void close() {
        for (MainActivity activity : all) {
            // connection() would throw on any other screen.
            if (screen(activity) instanceof OnlineLobby || screen(activity) instanceof OnlineGame) {
                connection(activity).close();
            }
        }
        // Replies already on their way land before the next test.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static BasicConnection connection(MainActivity activity) {
        Fragment screen = screen(activity);
        // Any screen other than OnlineLobby is cast to OnlineGame.
        return screen instanceof OnlineLobby ? ((OnlineLobby) screen).connection : ((OnlineGame) screen).connection;
    }

    static String code(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.gameCode)).getText().toString();
    }

    static ViewGroup board(MainActivity activity) {
        return activity.findViewById(R.id.board);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // Runs queued main-looper work before each check and retries every 20 ms. After 15 seconds
        // it fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure, so waitFor and its callers need no
                // throws clause.
                throw new AssertionError(e);
            }
        }
    }
}
