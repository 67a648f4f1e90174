/*
 * Runs an online game session against an HTTP server. Each request is an asynchronous form POST
 * sent by mPostRequest, and the string reply is handed to a handler for that request. A timer
 * calls getData every 750 ms while not paused. getDataResponse parses the newline-separated game
 * state, copies changed values into networkData and switches between the lobby and game fragments
 * when the server's mode differs from the local one. Replies starting with 'e' are errors whose
 * message begins two characters later. Fragment switches pause polling and clear view, so UI
 * refreshes are skipped until setView and setPaused(false) are called again.
 */
package com.belvara.tajniludzie;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uses fields not declared here, such as activity, view, networkData, game_end, current_mode and
 * the refresh flags; these come from BasicConnection.
 */
class NetworkConnection extends BasicConnection {
    private OkHttpClient client;
    /**
     * Time of the last refreshGame run. The poll tick forces a redraw once more than 5000 ms have
     * passed since it, even if no state change arrives.
     */
    private long lastRefreshed = System.currentTimeMillis();
    /**
     * Set when the master flag flips in refreshPlayerInfo. It stays set if refreshButtons returns
     * early for lack of a view, so the button update is retried on a later call.
     */
    private boolean refreshButtons = false;
    /**
     * Starts true, so the first tick, which runs immediately, does nothing before client and
     * networkData are assigned in the constructor.
     */
    private boolean paused = true;
    /**
     * Counts failed requests and poll error replies. Only a non-error getData reply resets it to
     * zero. The poll tick gives up once it exceeds 4, that is, on the fifth failure with no
     * successful poll in between.
     */
    private int failCount = 0;
    /**
     * Tells the team dialog's dismiss listener whether selectTeamResponse accepted a role, so
     * dismissing without a choice pauses polling again.
     */
    private boolean team_selected = false;
    /**
     * The single polling timer. close cancels it, and a cancelled java.util.Timer cannot be
     * scheduled again, so this object serves one session only.
     */
    private Timer timer = new Timer();

    NetworkConnection() {
        // Polls the server for game state while not paused
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks while paused are skipped, but the timer itself keeps running.
                if (!paused) {
                    // After five failures in a row, for example five timed-out requests, the
                    // session is abandoned. goToMainScreen cancels this timer, so no further ticks
                    // occur.
                    if (failCount > 4) {
                        DuplicateCode.showToast(activity.getString(R.string.connectionLostOnline), activity);
                        goToMainScreen();
                        return;
                    }
                    // Fallback redraw during a game: if nothing has called refreshGame for over 5
                    // s, redraw anyway. game_end stops this once the end sequence has begun.
                    if (!game_end && (System.currentTimeMillis() - lastRefreshed) > 5000 && networkData.getMode() == GlobalData.GAME)
                        refreshGame();
                    // A poll is sent on every unpaused tick, whether or not the previous one has
                    // answered.
                    getData();
                }
            }
        }, 0, 750);
        client = new OkHttpClient();
        networkData = new NetworkData();
    }

    /**
     * Fragment switches set this to true, so it must be set false again before polls continue.
     */
    void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    void setView(View view) {
        this.view = view;
    }

    /**
     * Marks the creator as master before the reply arrives. newGameResponse then takes the game
     * name from the server.
     */
    void newGame(String user) {
        networkData.setUserName(user);
        networkData.setMaster(true);
        String[][] params = {
                {"user", user}
        };
        mPostRequest(GlobalData.getUrlNewGame(), params, response -> newGameResponse(response), error -> requestFail(error));
    }

    /**
     * The reply either lists the taken roles (prefix 'j'), leading to role selection, or admits
     * the user straight to the lobby.
     */
    void joinGame(String user, String game_name) {
        networkData.setUserName(user);
        networkData.setGameName(game_name);
        networkData.setMaster(false);
        String[][] params = {
                {"user", user},
                {"game_name", game_name}
        };
        mPostRequest(GlobalData.getUrlJoinGame(), params, response -> joinGameResponse(response), error -> requestFail(error));
    }

    /**
     * Sends the stored user and game names, so it is only meaningful after newGame or joinGame has
     * set them.
     */
    void getData() {
        String[][] params = {
                {"user", networkData.getUserName()},
                {"game_name", networkData.getGameName()}
        };
        mPostRequest(GlobalData.getUrlGetData(), params, response -> getDataResponse(response), error -> requestFail(error));
    }

    void startGame() {
        StringBuilder cards = new StringBuilder();
        StringBuilder cardsType = new StringBuilder();
        // Fills wordsData.cards, cardsType and turn. cardsType is read at the same index as cards
        // below, so both lists must be the same length.
        networkData.wordsData.chooseRandomData();
        for (int i = 0; i < networkData.wordsData.cards.size(); i++) {
            cards.append(networkData.wordsData.cards.get(i).toString()).append(",");
            cardsType.append(networkData.wordsData.cardsType.get(i).toString()).append(",");
        }

        // Each list is sent comma-joined with the trailing comma cut off; for example, cards 3, 7
        // and 12 become "3,7,12". With no cards, substring gets an end index of -1 and throws.
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"cards", cards.substring(0, cards.length() - 1)},
                {"cards_type", cardsType.substring(0, cardsType.length() - 1)},
                {"turn", networkData.wordsData.turn + ""}
        };
        mPostRequest(GlobalData.getUrlStartGame(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    @Override
    void restartGame() {
        String[][] params = {
                {"game_name", networkData.getGameName()}
        };
        mPostRequest(GlobalData.getUrlRestartGame(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    void selectCard(String card) {
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"card_to_confirm", card + ""}
        };
        mPostRequest(GlobalData.getUrlSelectCard(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    /**
     * Only the game name is sent; the card being confirmed is not part of the request.
     */
    private void confirmCard() {
        String[][] params = {
                {"game_name", networkData.getGameName()}
        };
        mPostRequest(GlobalData.getUrlConfirmCard(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    void setTurn(int new_turn) {
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"turn", new_turn + ""}
        };
        mPostRequest(GlobalData.getUrlSetTurn(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    @Override
    void changeUserRole(String user, int role) {
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"user_name", user + ""},
                {"role", role + ""}
        };
        mPostRequest(GlobalData.getUrlChangeRole(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    @Override
    void changeUserRoles(String user, int role, String user2, int role2) {
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"user_name", user + ""},
                {"role", role + ""},
                {"user_name2", user2 + ""},
                {"role2", role2 + ""}
        };
        mPostRequest(GlobalData.getUrlChangeRoles(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    /**
     * Uses the same endpoint as changeUserRole, but the reply goes to selectTeamResponse so the
     * team dialog learns whether the role was accepted.
     */
    void selectTeam(String user_name, int role) {
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"user_name", user_name + ""},
                {"role", role + ""}
        };
        mPostRequest(GlobalData.getUrlChangeRole(), params, response -> selectTeamResponse(response), error -> requestFail(error));
    }

    @Override
    void disconnect() {
        String[][] params = {
                {"game_name", networkData.getGameName()},
                {"user_name", networkData.getUserName() + ""}
        };
        mPostRequest(GlobalData.getUrlDisconnect(), params, response -> basicResponse(response), error -> requestFail(error));
    }

    /**
     * A reply not starting with 'e' is taken as the new game's name.
     */
    private void newGameResponse(String response) {
        if (response.charAt(0) != 'e') {
            networkData.setMode(GlobalData.LOBBY);
            networkData.setGameName(response);
            goToLobby();
        } else {
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    private void joinGameResponse(String response) {
        // 'j' followed by comma-separated role numbers means the user must pick a role; the
        // numbers are the roles already taken.
        if (response.charAt(0) == 'j') {
            showSelectTeamDialog(DuplicateCode.toIntList(Arrays.asList(response.substring(1).split(","))));
        } else if (response.charAt(0) != 'e') {
            networkData.setMode(GlobalData.LOBBY);
            goToLobby();
        } else {
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    private void showSelectTeamDialog(List<Integer> taken_roles) {
        // The dialog is built on the UI thread because this method runs from OkHttp's callback
        // thread.
        activity.runOnUiThread(() -> {
            // Polling resumes while the dialog is open, so server state is fetched during role
            // selection.
            paused = false;
            team_selected = false;
            selectTeamDialog = new Dialog(activity);
            selectTeamDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectTeamDialog.setContentView(R.layout.select_team_dialog);
            try {
                selectTeamDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignored) {
            }
            selectTeamDialog.setCancelable(true);

            Button pink_captain = selectTeamDialog.findViewById(R.id.pinkCaptainButton);
            Button blue_captain = selectTeamDialog.findViewById(R.id.blueCaptainButton);
            Button pink_team = selectTeamDialog.findViewById(R.id.pinkGuessersButton);
            Button blue_team = selectTeamDialog.findViewById(R.id.blueGuessersButton);
            // Only the two captain buttons can be disabled; the guesser buttons are always
            // enabled.
            for (int i = 0; i < taken_roles.size(); i++) {
                if (taken_roles.get(i) == GlobalData.BLUE_CAPTAIN) blue_captain.setEnabled(false);
                else if (taken_roles.get(i) == GlobalData.PINK_CAPTAIN) pink_captain.setEnabled(false);
            }

            // Clicks do not dismiss the dialog. A successful reply only sets team_selected and the
            // lobby mode.
            pink_captain.setOnClickListener(view -> selectTeam(networkData.getUserName(), GlobalData.PINK_CAPTAIN));
            blue_captain.setOnClickListener(view -> selectTeam(networkData.getUserName(), GlobalData.BLUE_CAPTAIN));
            pink_team.setOnClickListener(view -> selectTeam(networkData.getUserName(), GlobalData.PINK_GUESSER));
            blue_team.setOnClickListener(view -> selectTeam(networkData.getUserName(), GlobalData.BLUE_GUESSER));

            // Dismissing before a successful selection, for example with the back key since the
            // dialog is cancelable, stops polling again.
            selectTeamDialog.setOnDismissListener(dialog -> {
                if (!team_selected) paused = true;
            });
            selectTeamDialog.show();
        });
    }

    private void getDataResponse(String response) {
        if (response.charAt(0) != 'e') {
            boolean userschanged = false;
            // Any non-error poll reply resets the failure count, even when its mode is neither
            // lobby nor game.
            failCount = 0;
            String[] responseArray = response.split("\n");
            int mode;
            List<String> users_str = null;
            List<Integer> users_role_int = null, cards_int = null, cardsType_int = null, selectedCards_int = null;
            String cardToConfirm_str;
            String mode_str = responseArray[3].substring(1);
            // A mode other than LOBBY or GAME, including -1 from an empty line, leaves all local
            // state untouched.
            if (!mode_str.equals("")) mode = tryParseInt(mode_str);
            else mode = -1;

            if (!responseArray[1].substring(1).equals(""))
                users_str = Arrays.asList(responseArray[1].substring(1).split(","));
            if (!responseArray[2].substring(1).equals(""))
                users_role_int = DuplicateCode.toIntList(Arrays.asList(responseArray[2].substring(1).split(",")));
            if (!responseArray[5].substring(1).equals(""))
                cards_int = DuplicateCode.toIntList(Arrays.asList(responseArray[5].substring(1).split(",")));
            if (!responseArray[6].substring(1).equals(""))
                cardsType_int = DuplicateCode.toIntList(Arrays.asList(responseArray[6].substring(1).split(",")));
            if (!responseArray[7].substring(1).equals(""))
                selectedCards_int = DuplicateCode.toIntList(Arrays.asList(responseArray[7].substring(1).split(",")));

            // In the lobby, only a change in users or roles redraws the screen. Cards, types and
            // turn are copied without a redraw. Lists are compared with equals, so an identical
            // reply changes nothing.
            if (mode == GlobalData.LOBBY) {
                if (users_str != null && !users_str.equals(networkData.getUsers())) {
                    refreshLobby = true;
                    networkData.setUsers(users_str);
                }
                if (users_role_int != null && !users_role_int.equals(networkData.getUsersRole())) {
                    refreshLobby = true;
                    networkData.setUsersRole(users_role_int);
                }
                if (cards_int != null && !cards_int.equals(networkData.wordsData.cards)) {
                    networkData.wordsData.cards = cards_int;
                }
                if (cardsType_int != null && !cardsType_int.equals(networkData.wordsData.cardsType)) {
                    networkData.wordsData.cardsType = cardsType_int;
                }
                if (selectedCards_int != null && !selectedCards_int.equals(networkData.wordsData.selectedCards)) {
                    networkData.wordsData.selectedCards = selectedCards_int;
                }
                String turn_str = responseArray[4].substring(1);
                if (!turn_str.equals("")) {
                    int turn = tryParseInt(turn_str);
                    if (networkData.wordsData.turn != turn) networkData.wordsData.turn = turn;
                }
                // refreshPlayerInfo runs first so the role and master flag are up to date before
                // refreshLobby.
                if (refreshLobby) {
                    refreshPlayerInfo();
                    refreshLobby();
                }
                // The server is back in the lobby while this client still shows the game.
                // goToLobby also clears the local board.
                if (networkData.getMode() == GlobalData.GAME) {
                    networkData.setMode(GlobalData.LOBBY);
                    goToLobby();
                }

            } else if (mode == GlobalData.GAME) {
                // A turn change also sets turnChanged so refreshGame can announce the new team.
                String turn_str = responseArray[4].substring(1);
                if (!turn_str.equals("")) {
                    int turn = tryParseInt(turn_str);
                    if (networkData.wordsData.turn != turn) {
                        refreshGame = true;
                        turnChanged = true;
                        networkData.wordsData.turn = turn;
                    }
                }
                if (users_str != null && !users_str.equals(networkData.getUsers())) {
                    networkData.setUsers(users_str);
                    userschanged = true;
                }
                if (users_role_int != null && !users_role_int.equals(networkData.getUsersRole())) {
                    networkData.setUsersRole(users_role_int);
                    userschanged = true;
                }
                // Role arrays are rebuilt only after both users and roles are stored, so they are
                // read as a matching pair.
                if (userschanged) {
                    refreshPlayerInfo();
                    networkData.update_role_arrays();
                }
                if (cards_int != null && !cards_int.equals(networkData.wordsData.cards)) {
                    refreshGame = true;
                    networkData.wordsData.cards = cards_int;
                }
                if (cardsType_int != null && !cardsType_int.equals(networkData.wordsData.cardsType)) {
                    refreshGame = true;
                    networkData.wordsData.cardsType = cardsType_int;
                }
                if (selectedCards_int != null && !selectedCards_int.equals(networkData.wordsData.selectedCards)) {
                    refreshGame = true;
                    networkData.wordsData.selectedCards = selectedCards_int;
                }
                cardToConfirm_str = responseArray[8].substring(1);
                if (!cardToConfirm_str.equals("")) {
                    int cardToConfirm = tryParseInt(cardToConfirm_str);
                    if (networkData.getCardToConfirm() != cardToConfirm) {
                        networkData.setCardToConfirm(cardToConfirm);
                        // The dialog is shown only to a user whose role equals the turn value, and
                        // only when the proposal changes, so repeated polls don't reopen it.
                        if (networkData.wordsData.turn == networkData.getRole() && cardToConfirm != -1)
                            showConfirmDialog(networkData.wordsData.words[networkData.wordsData.cards.get(cardToConfirm)]);
                    }
                } else {
                    // An empty line means no pending proposal. The card resets to -1 and any open
                    // confirm dialog closes.
                    if (networkData.getCardToConfirm() != -1) networkData.setCardToConfirm(-1);
                    if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
                }
                // One redraw covers all the changes found in this reply.
                if (refreshGame) refreshGame();

                // The server has started the game while this client is in the lobby, so the client
                // switches screens.
                if (networkData.getMode() == GlobalData.LOBBY) {
                    networkData.setMode(GlobalData.GAME);
                    goToGame();
                }
            }
        } else {
            // Error replies count toward the limit checked by the poll tick, just as failed
            // requests do.
            failCount++;
            DuplicateCode.showToast("Error: " + response.substring(2), activity);
        }
    }

    private void basicResponse(String response) {
        // Only errors are shown; the content of a success reply is not read.
        if (response.charAt(0) == 'e') DuplicateCode.showToast("Error: " + response.substring(2), activity);
    }

    private void selectTeamResponse(String response) {
        // A rejected role leaves team_selected false, so closing the dialog pauses polling again.
        if (response.charAt(0) != 'e') {
            team_selected = true;
            networkData.setMode(GlobalData.LOBBY);
        }
    }

    void refreshGame() {
        // Returns without a view or outside the game screen. refreshGame is not cleared in that
        // case, so it remains pending.
        if (activity == null || view == null || current_mode != GlobalData.GAME) return;
        refreshGame = false;
        // Restarts the poll tick's 5 s fallback window.
        lastRefreshed = System.currentTimeMillis();
        NetworkConnection connection = this;

        activity.runOnUiThread(() -> {
            TextView first = view.findViewById(R.id.txt_first_team);
            TextView sec = view.findViewById(R.id.txt_sec_team);
            // Recounts each team's remaining cards from the current board before showing them.
            networkData.wordsData.countRemaining();
            first.setText(String.valueOf(networkData.wordsData.remain_blue));
            sec.setText(String.valueOf(networkData.wordsData.remain_pink));
            // Any turn value other than BLUE_GUESSER highlights the pink side.
            if (networkData.wordsData.turn == GlobalData.BLUE_GUESSER) {
                first.setBackgroundResource(R.drawable.button_blue_team_selected);
                sec.setBackgroundResource(R.drawable.button_pink_team);
                if (turnChanged && GlobalData.ADDITIONAL_INFO) {
                    turnChanged = false;
                    // Since turnChanged is cleared when the toast is shown, each detected turn
                    // change gives at most one toast.
                    DuplicateCode.showToast(activity.getString(R.string.blueTurn), activity);
                }
            } else {
                first.setBackgroundResource(R.drawable.button_blue_team);
                sec.setBackgroundResource(R.drawable.button_pink_team_selected);
                if (turnChanged && GlobalData.ADDITIONAL_INFO) {
                    turnChanged = false;
                    DuplicateCode.showToast(activity.getString(R.string.pinkTurn), activity);
                }
            }

            if (networkData.getRole() == GlobalData.BLUE_CAPTAIN || networkData.getRole() == GlobalData.PINK_CAPTAIN) {

                // The game ends when either team has no cards left or the killer card was pressed.
                // Setting game_end makes this block run once and also stops the poll tick's
                // fallback redraw.
                if ((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed) && !game_end) {
                    game_end = true;
                    // Each delay uses its own one-shot Timer: all colours are revealed after 1 s
                    // and the end dialog opens after 2 s, so the reveal comes first.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(() -> showAllColorsCaptains());
                        }
                    }, 1000);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DuplicateCode.showEndDialogOnline(activity, connection);
                        }
                    }, 2000);
                }

                // Every selected card is recoloured on each refresh, not just new ones.
                for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
                    showColorCaptain(networkData.wordsData.selectedCards.get(i));
                }
            } else {

                if ((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed) && !game_end) {
                    game_end = true;
                    // Guessers lose input at once, before the delayed reveal.
                    disableWordButtons();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(() -> showAllColorsGuessers());
                        }
                    }, 1000);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DuplicateCode.showEndDialogOnline(activity, connection);
                        }
                    }, 2000);
                }

                for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
                    showColorGuessers(networkData.wordsData.selectedCards.get(i));
                }
            }

        });
    }

    private void showConfirmDialog(String word) {
        activity.runOnUiThread(() -> {
            confirmDialog = new Dialog(activity);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setContentView(R.layout.confirm_card_dialog);
            try {
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignored) {
            }
            confirmDialog.setCancelable(true);

            AutoResizeTextView text = confirmDialog.findViewById(R.id.confirmText);
            // Appends the word to the text already set in the layout.
            text.setText(text.getText() + word);
            Button confirm = confirmDialog.findViewById(R.id.confirmButton);
            confirm.setOnClickListener(v -> {
                confirmCard();
                confirmDialog.dismiss();
            });
            Button cancel = confirmDialog.findViewById(R.id.cancelButton);
            cancel.setOnClickListener(v -> {
                selectCard("");
                confirmDialog.dismiss();
            });

            confirmDialog.show();
        });
    }

    private void goToLobby() {
        // Clears the local board and game_end, pauses polling and drops the old view so no refresh
        // touches it. The new fragment receives this connection.
        networkData.wordsData.clear();
        paused = true;
        game_end = false;
        view = null;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new OnlineLobby(this));
        transaction.commit();
    }

    private void goToGame() {
        // Keeps the board received so far. Like goToLobby, it pauses polling and drops the view.
        paused = true;
        view = null;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new OnlineGame(this));
        transaction.commit();
    }

    @Override
    void goToMainScreen() {
        // close clears networkData and cancels polling for good. commitAllowingStateLoss lets the
        // switch happen even after the activity's state has been saved, which can be the case when
        // this is called from the timer thread.
        close();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new StartFragment());
        transaction.commitAllowingStateLoss();
    }

    private void refreshPlayerInfo() {
        // The user's position in the server's list decides both role and master status: the role
        // is read at the same index, and index 0 is the master.
        int index = networkData.getUsers().indexOf(networkData.getUserName());
        // When the user is no longer listed, the session ends. The code below still runs and, with
        // index -1, clears the master flag.
        if (index == -1) {
            DuplicateCode.showToast(activity.getString(R.string.connectionLostOnline), activity);
            goToMainScreen();
        } else networkData.setRole(networkData.getUsersRole().get(index));
        if (index == 0) {
            if (!networkData.isMaster()) {
                networkData.setMaster(true);
                refreshButtons = true;
            }
        } else {
            if (networkData.isMaster()) {
                networkData.setMaster(false);
                refreshButtons = true;
            }
        }
        if (refreshButtons) refreshButtons();
    }

    private void refreshButtons() {
        // Returns without clearing refreshButtons, so a pending update waits until a view is set.
        if (activity == null || view == null) return;
        refreshButtons = false;
        activity.runOnUiThread(() -> {
            // The lobby shows the start button only to the master. In the game, the menu button
            // checks the master flag at click time.
            if (networkData.getMode() == GlobalData.LOBBY) {
                Button button = view.findViewById(R.id.startButton);
                if (networkData.isMaster()) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(v -> startGame());

                } else button.setVisibility(View.INVISIBLE);
            } else if (networkData.getMode() == GlobalData.GAME) {
                Button button = view.findViewById(R.id.menu);
                button.setOnClickListener(v -> {
                    if (networkData.isMaster())
                        DuplicateCode.showMenuDialogOnlineMaster(activity, this);
                    else DuplicateCode.showMenuDialogOnline(activity, this);
                });
            }

            // The master hint appears at most once, guarded by masterInfoShown.
            if (GlobalData.ADDITIONAL_INFO && !masterInfoShown && networkData.isMaster()) {
                masterInfoShown = true;
                DuplicateCode.showToast(activity.getString(R.string.masterInfo), activity);
            }
        });
    }

    @Override
    void close() {
        networkData.clear();
        timer.cancel();
    }


    private void requestFail(String error) {
        // Counts toward the poll tick's limit of more than four failures.
        failCount++;
        DuplicateCode.showToast(activity.getString(R.string.requestError), activity);
    }

    /**
     * Builds a form body from name and value pairs, param[0] and param[1], and enqueues the POST
     * so it runs off the calling thread. Both callbacks run on OkHttp's thread, so handlers must
     * switch to the UI thread to touch views.
     */
    private void mPostRequest(String url, String[][] params, RunnableWithArg<String> success, RunnableWithArg<String> fail) {
        RequestBody formBody;

        FormBody.Builder builder = new FormBody.Builder();
        for (String[] param : params) {
            builder.add(param[0], param[1]);
        }
        formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as timeouts reach fail with the exception's text.
                fail.run(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies are only closed. Neither success nor fail runs, so they do not
                // raise failCount.
                if (response.isSuccessful()) {
                    String result = "";
                    try {
                        // A missing body leaves result empty. Handlers then read charAt(0), which
                        // throws and is caught below.
                        result = Objects.requireNonNull(response.body()).string();

                    } catch (NullPointerException ignored) {
                    }
                    // Exceptions from handlers, such as a poll reply with too few lines, are
                    // printed and dropped so the callback still closes the body.
                    try {
                        success.run(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The body is closed after the handler; string() has already read it fully.
                    Objects.requireNonNull(response.body()).close();
                } else {
                    response.close();
                }
            }
        });
    }
}
