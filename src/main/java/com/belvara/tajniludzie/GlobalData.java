/*
 * Shared constants and switches. The role numbers index the lobby arrays and also serve as card
 * types and turn values; the URL getters build each HTTP endpoint from serverAddress.
 */
package com.belvara.tajniludzie;

/**
 * Screen modes, player roles and the settings of the online game.
 */
class GlobalData {
    /**
     * Values for BasicConnection.current_mode and NetworkData's mode.
     */
    static final int LOBBY = 0;
    static final int GAME = 1;

    static final int PINK_CAPTAIN = 0;
    static final int BLUE_CAPTAIN = 1;
    /**
     * The two guesser roles are also the types of each team's cards and the values WordsData.turn
     * takes during a game.
     */
    static final int PINK_GUESSER = 2;
    static final int BLUE_GUESSER = 3;

    /** Shows the whose-turn and master toasts. */
    static final boolean ADDITIONAL_INFO = true;
    /** Plays through Firebase when true, else through the HTTP game server at serverAddress. */
    static boolean useFirebase = true;
    /**
     * Must end with a slash, since each getter appends its endpoint name directly; the tests
     * replace it with a local server's address.
     */
    static String serverAddress = "http://localhost:8080/";

    static String getUrlNewGame() {
        return serverAddress + "new_game";
    }

    static String getUrlJoinGame() {
        return serverAddress + "join_game";
    }

    static String getUrlGetData() {
        return serverAddress + "get_data";
    }

    static String getUrlStartGame() {
        return serverAddress + "start_game";
    }

    static String getUrlRestartGame() {
        return serverAddress + "restart_game";
    }

    static String getUrlSelectCard() {
        return serverAddress + "select_card";
    }

    static String getUrlConfirmCard() {
        return serverAddress + "confirm_card";
    }

    static String getUrlSetTurn() {
        return serverAddress + "set_turn";
    }

    static String getUrlChangeRole() {
        return serverAddress + "change_role";
    }

    static String getUrlChangeRoles() {
        return serverAddress + "change_roles";
    }

    static String getUrlDisconnect() {
        return serverAddress + "disconnect";
    }
}
