/*
 * Holds the state and drawing that the online connections share. The lobby and game fragments hand
 * over their view through setView and set current_mode, and the connection redraws that view from
 * networkData. Subclasses supply the network actions. close ends the connection before
 * goToMainScreen swaps in the start screen.
 */
package com.belvara.tajniludzie;

import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * What the lobby and game screens need from an online connection, and the drawing that both
 * connections share.
 */
abstract class BasicConnection {
    /** The lobby's role buttons, indexed by role. */
    static final int[] ROLE_BUTTONS = {R.id.pinkCaptainButton, R.id.blueCaptainButton, R.id.pinkGuessersButton, R.id.blueGuessersButton};
    /**
     * Names shown at the top of each lobby button, in the same role order as ROLE_BUTTONS.
     */
    static final int[] ROLE_NAMES = {R.string.pinkCaptain, R.string.blueCaptain, R.string.pinkGuessers, R.string.blueGuessers};
    /** Colours of revealed cards and, darker, of the words that captains see, indexed by card type less PINK_GUESSER. */
    static final int[] CARD_COLORS = {0xFFF48FB1, 0xFF90CAF9, 0xFFD7CCC8, 0xFF212121};
    /**
     * Uses the same index as CARD_COLORS; OnlineGame gives a captain's word text these colours.
     */
    static final int[] CAPTAIN_TEXT_COLORS = {0xFFC2185B, 0xFF1565C0, 0xFF795548, Color.BLACK};

    MainActivity activity;
    /**
     * The lobby or game view last handed over by setView; the drawing methods check it for null
     * before use.
     */
    View view;
    NetworkData networkData;
    Dialog confirmDialog;
    Dialog selectTeamDialog;
    boolean refreshLobby = false;
    boolean refreshGame = false;
    boolean turnChanged = false;
    boolean game_end = false;
    boolean masterInfoShown = false;
    /** The screen shown, LOBBY or GAME; set by the lobby and game screens. */
    int current_mode = -1;

    void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    abstract void setView(View view);

    abstract void startGame();

    abstract void restartGame();

    abstract void setTurn(int new_turn);

    abstract void changeUserRole(String username, int role);

    abstract void changeUserRoles(String username1, int role1, String username2, int role2);

    abstract void refreshGame();

    abstract void close();

    /**
     * Leaving for Firebase: going offline runs the onDisconnect that removes this user.
     */
    void disconnect() {
        close();
    }

    void goToMainScreen() {
        close();
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, where commit would throw.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new StartFragment());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Lists the players under their roles; the flag is cleared only when a lobby view is there.
     */
    void refreshLobby() {
        // The role lists are rebuilt even when nothing is drawn, so networkData's own role stays
        // current on the game screen too.
        networkData.update_role_arrays();
        // The view and lists are copied into locals so the posted lambda draws exactly what was
        // checked, even if setView or a later rebuild replaces the fields first.
        View lobby = view;
        if (activity != null && lobby != null && current_mode == GlobalData.LOBBY) {
            refreshLobby = false;
            List<List<String>> roleArrays = networkData.roleArrays;
            activity.runOnUiThread(() -> {
                for (int role = GlobalData.PINK_CAPTAIN; role <= GlobalData.BLUE_GUESSER; role++) {
                    Button button = lobby.findViewById(ROLE_BUTTONS[role]);
                    // With ala and cid as pink guessers, that button shows the role name, then
                    // ala, then cid, each on its own line.
                    button.setText(activity.getString(ROLE_NAMES[role]) + "\n" + TextUtils.join("\n", roleArrays.get(role)));
                }
            });
        }
    }

    /**
     * Paints the card at a board position in its type's colour; a guesser can no longer pick it.
     */
    private void showColor(int position, boolean guesser) {
        // Each step yields null when there is no view, no board in it, or no child at that
        // position, so a call made before the game screen exists does nothing.
        ViewGroup board = view == null ? null : view.findViewById(R.id.board);
        TextView card = board == null ? null : (TextView) board.getChildAt(position);
        if (card != null) {
            int type = networkData.wordsData.cardsType.get(position);
            // Card types run from PINK_GUESSER (2) to KILLER (5), so subtracting PINK_GUESSER
            // gives 0–3; NEUTRAL (4) picks index 2.
            card.setBackgroundColor(CARD_COLORS[type - GlobalData.PINK_GUESSER]);
            card.setTextColor(type == WordsData.KILLER ? Color.WHITE : Color.BLACK);
            if (guesser) {
                card.setEnabled(false);
            }
        }
    }

    void showColorCaptain(int position) {
        showColor(position, false);
    }

    void showColorGuessers(int position) {
        showColor(position, true);
    }

    void showAllColorsCaptains() {
        for (int i = 0; i < networkData.wordsData.cardsType.size(); i++) {
            showColorCaptain(i);
        }
    }

    void showAllColorsGuessers() {
        for (int i = 0; i < networkData.wordsData.cardsType.size(); i++) {
            showColorGuessers(i);
        }
    }

    void disableWordButtons() {
        ViewGroup board = view == null ? null : view.findViewById(R.id.board);
        // The board check sits in the loop condition, so the loop runs zero times when there is no
        // board.
        for (int i = 0; board != null && i < board.getChildCount(); i++) {
            board.getChildAt(i).setEnabled(false);
        }
    }

    int tryParseInt(String value) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null, empty and
            // non-numeric input all give -1, which is also the value cardToConfirm uses for no
            // card; the text "-1" gives the same result.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
