/*
 * Runs an online game room over Firebase Realtime Database: it creates or joins a room under
 * rooms/<code>, registers the player under game/users, and keeps one value listener on the room's
 * game node. That listener mirrors users, roles, mode, cards, turn and the card awaiting
 * confirmation into networkData. Writes go the other way: startGame, selectCard, confirmCard,
 * setTurn and restartGame update the game node, and the screen changes that follow come from the
 * listener on each client, the writer included. The listener swaps lobby and game fragments and
 * posts redraws to the UI thread, while delayed timer tasks reveal card colours and open the end
 * dialog once a team finishes. start must run before newGame, and connectionSequence before any
 * method that writes through currentGameReference.
 */
package com.belvara.tajniludzie;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public class FirebaseConnection extends BasicConnection {
    /**
     * Caches the signed-in user if one exists; firebaseAuth is already set here because field
     * initializers run before this body.
     */
    FirebaseConnection() {
        super();
        firebaseUser = firebaseAuth.getCurrentUser();
    }

    @Override
    void setActivity(MainActivity activity) {
        this.activity = activity;
        // Creates a placeholder dialog up front, so the listener's dismiss check on confirmDialog
        // has an instance before any confirmation was shown.
        confirmDialog = new Dialog(activity);
    }

    @Override
    void setView(View view) {
        this.view = view;
    }

    /**
     * Must run before newGame, which uses firebaseDatabase without a null check; it resets
     * networkData, retries the user lookup if the constructor got none, and brings the database
     * back online in case close() took it offline.
     */
    void start() {
        networkData = new NetworkData();
        if(firebaseUser == null) {
            firebaseUser = firebaseAuth.getCurrentUser();
        }
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.goOnline();
    }

    /**
     * Picks a random five-character room code and reads rooms/<code> once; if that room exists it
     * calls itself again for a fresh code, otherwise this client becomes master and enters the
     * room through connectionSequence.
     */
    void newGame(String user_name) {
        final String game_name = generateRandomString();
        firebaseDatabase.getReference("rooms/" + game_name).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            newGame(user_name);
                        } else {
                            networkData.setUserName(user_name);
                            networkData.setMaster(true);
                            connectionSequence(game_name);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                }
        );
    }

    /**
     * Reads the whole room once to validate the join: an unknown code or a name already under
     * game/users only shows a toast. Otherwise the roles of present users decide the entry: during
     * a running game the player picks a team in a dialog, in any other mode findRole assigns a
     * role. If the room has no game/mode child, no role is chosen and nothing further happens.
     */
    void joinGame(final String user_name, final String game_name) {
        if(firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance();
        }
        firebaseDatabase.getReference("rooms/" + game_name).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // User entries are keyed by name, so a second player with the same
                            // name would write into the first player's entry.
                            if (snapshot.hasChild("game/users/" + user_name)) {
                                DuplicateCode.showToast(activity.getString(R.string.wrongUserName), activity);
                            } else {
                                networkData.setUserName(user_name);
                                networkData.setMaster(false);
                                networkData.setGameName(game_name);
                                if (snapshot.hasChild("game/mode")) {
                                    List<Integer> roles = new ArrayList<>();
                                    for (DataSnapshot snapshotChild : snapshot.child("game/users").getChildren()) {
                                        roles.add(snapshotChild.child("role").getValue(Integer.class));
                                    }
                                    if (snapshot.child("game/mode").getValue(Integer.class) == GlobalData.GAME) {
                                        showSelectTeamDialog(roles);
                                    } else {
                                        networkData.setRole(findRole(roles));
                                        connectionSequence(game_name);
                                    }
                                }
                            }
                        } else {
                            DuplicateCode.showToast(activity.getString(R.string.wrongGameCode), activity);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                }
        );
    }

    /**
     * Builds the team picker on the UI thread; a captain button is disabled when that captain role
     * is already taken, guesser buttons stay enabled, and every click goes through
     * connectAsSelected.
     */
    private void showSelectTeamDialog(final List<Integer> roles) {
        activity.runOnUiThread(() -> {
            selectTeamDialog = new Dialog(activity);
            selectTeamDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectTeamDialog.setContentView(R.layout.select_team_dialog);

            try {
                selectTeamDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignored) {
            }

            selectTeamDialog.setCancelable(true);

            Button pinkCaptainButton = selectTeamDialog.findViewById(R.id.pinkCaptainButton);
            Button blueCaptainButton = selectTeamDialog.findViewById(R.id.blueCaptainButton);
            Button pinkGuessersButton = selectTeamDialog.findViewById(R.id.pinkGuessersButton);
            Button blueGuessersButton = selectTeamDialog.findViewById(R.id.blueGuessersButton);
            for (int i = 0; i < roles.size(); i++) {
                if (roles.get(i) == GlobalData.BLUE_CAPTAIN) {
                    blueCaptainButton.setEnabled(false);
                } else if (roles.get(i) == GlobalData.PINK_CAPTAIN) {
                    pinkCaptainButton.setEnabled(false);
                }
            }

            blueCaptainButton.setOnClickListener(view -> connectAsSelected(GlobalData.BLUE_CAPTAIN));

            pinkCaptainButton.setOnClickListener(view -> connectAsSelected(GlobalData.PINK_CAPTAIN));

            pinkGuessersButton.setOnClickListener(view -> connectAsSelected(GlobalData.PINK_GUESSER));

            blueGuessersButton.setOnClickListener(view -> connectAsSelected(GlobalData.BLUE_GUESSER));

            selectTeamDialog.show();
        });
    }

    /**
     * Joins with the picked role: connectionSequence writes the role and attaches the listener,
     * then the role is written once more through changeUserRole. Setting the local mode to lobby
     * before the first snapshot arrives makes the listener's game branch, which only switches
     * screens when the local mode is lobby, open the game screen.
     */
    private void connectAsSelected(int role) {
        selectTeamDialog.dismiss();
        networkData.setRole(role);
        connectionSequence(networkData.getGameName());
        networkData.setMode(GlobalData.LOBBY);
        changeUserRole(networkData.getUserName(), role);
    }

    /**
     * Stamps rooms/<code>/last_time with the server's clock; this sits on the room node, outside
     * the listened game node, so it does not fire the game listener again.
     */
    void updateGameTime() {
        currentRoomReference.child("last_time").setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Points the three references at rooms/<code>, its game child and this user's entry. A master
     * is always given the pink captain role and also sets mode to lobby and stamps the time; a
     * joining player writes only its master flag and the role chosen earlier. Then it attaches the
     * game listener and shows the lobby fragment.
     */
    void connectionSequence(String game_name) {
        currentRoomReference = firebaseDatabase.getReference("rooms/" + game_name);
        currentGameReference = currentRoomReference.child("game");
        currentUserReference = currentGameReference.child("users/" + networkData.getUserName());
        networkData.setGameName(game_name);
        // The server deletes this user's entry when the connection drops, which the other clients
        // see as the player leaving.
        currentUserReference.onDisconnect().removeValue();
        if (networkData.isMaster()) {
            networkData.setRole(GlobalData.PINK_CAPTAIN);
            Map<String, Object> values = new HashMap<>();
            values.put("users/" + networkData.getUserName() + "/master", networkData.isMaster());
            values.put("users/" + networkData.getUserName() + "/role", networkData.getRole());
            values.put("mode", GlobalData.LOBBY);
            currentGameReference.updateChildren(values);
            updateGameTime();
        } else {
            Map<String, Object> values = new HashMap<>();
            values.put("users/" + networkData.getUserName() + "/master", networkData.isMaster());
            values.put("users/" + networkData.getUserName() + "/role", networkData.getRole());
            currentGameReference.updateChildren(values);
        }
        // Runs on every change under the game node, including this client's own writes, and
        // compares the snapshot with networkData so screens are redrawn only when something
        // changed.
        gameListener = currentGameReference.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        List<String> users = new ArrayList<>();
                        List<Integer> users_role = new ArrayList<>();
                        boolean arrays_changed = false;
                        boolean master_exists = false;
                        boolean master = false;
                        // Only users with a role enter the lists, so users and users_role stay
                        // index-aligned; master flags are read from all entries.
                        for (DataSnapshot childSnapshot : snapshot.child("users").getChildren()) {
                            if (childSnapshot.child("role").exists()) {
                                users.add(childSnapshot.getKey());
                                users_role.add(childSnapshot.child("role").getValue(Integer.class));
                            }
                            if (childSnapshot.child("master").exists()) {
                                if (childSnapshot.child("master").getValue(Boolean.class)) {
                                    master_exists = true;
                                    if (childSnapshot.getKey().equals(networkData.getUserName())) {
                                        master = true;
                                    }
                                }
                            }
                        }
                        // No master left in the room: promote the first listed user
                        if (!master_exists) {
                            // Children arrive in key order, so clients that see the same snapshot
                            // promote the same user and their writes agree.
                            if (users.size() > 0) {
                                currentGameReference.child("users/" + users.get(0) + "/master").setValue(true);
                            }
                        }
                        // Mastership can move to this client after a promotion; the start or menu
                        // buttons are then rebuilt to match.
                        if (master != networkData.isMaster()) {
                            networkData.setMaster(master);
                            refreshButtons();
                        }
                        // cards, cards_type and selected_cards are stored as comma-joined strings,
                        // e.g. "4,17,9" becomes [4, 17, 9]; an empty string, as written by
                        // restartGame, counts as absent and leaves the list null.
                        List<Integer> cards = null;
                        if( snapshot.hasChild("cards") && !snapshot.child("cards").getValue(String.class).equals("")) {
                            cards = DuplicateCode.toIntList(Arrays.asList(snapshot.child("cards").getValue(String.class).split(",")));
                        }
                        List<Integer> cards_type = null;
                        if(snapshot.hasChild("cards_type") && !snapshot.child("cards_type").getValue(String.class).equals("")) {
                            cards_type = DuplicateCode.toIntList(Arrays.asList(snapshot.child("cards_type").getValue(String.class).split(",")));
                        }
                        List<Integer> selected_cards = null;
                        if(snapshot.hasChild("selected_cards") && !snapshot.child("selected_cards").getValue(String.class).equals("")) {
                            selected_cards = DuplicateCode.toIntList(Arrays.asList(snapshot.child("selected_cards").getValue(String.class).split(",")));
                        }
                        Integer mode = null;
                        if (snapshot.hasChild("mode")) {
                            mode = snapshot.child("mode").getValue(Integer.class);
                        }
                        Integer turn = null;
                        if (snapshot.hasChild("turn")) {
                            turn = snapshot.child("turn").getValue(Integer.class);
                        }

                        // In the lobby, user and role changes set refreshLobby for a redraw, card
                        // data and turn are copied without a redraw, and a client still showing
                        // the game is sent back to the lobby screen.
                        if (mode != null && mode == GlobalData.LOBBY) { //lobby noScreen
                            if (!users.isEmpty() && !users.equals(networkData.getUsers())) {
                                refreshLobby = true;
                                networkData.setUsers(users);
                            }
                            if (!users_role.isEmpty() && !users_role.equals(networkData.getUsersRole())) {
                                refreshLobby = true;
                                networkData.setUsersRole(users_role);
                            }
                            if(cards != null && !cards.equals(networkData.wordsData.cards)) {
                                networkData.wordsData.cards = cards;
                            }
                            if(cards_type != null && !cards_type.equals(networkData.wordsData.cardsType)) {
                                networkData.wordsData.cardsType = cards_type;
                            }
                            if(selected_cards != null && !selected_cards.equals(networkData.wordsData.selectedCards)) {
                                networkData.wordsData.selectedCards = selected_cards;
                            }
                            if(turn != null && networkData.wordsData.turn != turn) {
                                networkData.wordsData.turn = turn;
                            }
                            if (refreshLobby) {
                                refreshLobby();
                            }
                            if (networkData.getMode() == GlobalData.GAME) { //lobby screen
                                networkData.setMode(GlobalData.LOBBY);
                                goToLobby();
                            }
                        } else if(mode != null && mode == GlobalData.GAME) { //game noScreen
                            if(turn != null && networkData.wordsData.turn != turn) {
                                refreshGame = true;
                                turnChanged = true;
                                networkData.wordsData.turn = turn;
                            }
                            if (!users.isEmpty() && !users.equals(networkData.getUsers())) {
                                networkData.setUsers(users);
                                arrays_changed = true;
                            }
                            if (!users_role.isEmpty() && !users_role.equals(networkData.getUsersRole())) {
                                networkData.setUsersRole(users_role);
                                arrays_changed = true;
                            }
                            if (arrays_changed) {
                                networkData.update_role_arrays();
                            }
                            if(cards != null && !cards.equals(networkData.wordsData.cards)) {
                                refreshGame = true;
                                networkData.wordsData.cards = cards;
                            }
                            if(cards_type != null && !cards_type.equals(networkData.wordsData.cardsType)) {
                                refreshGame = true;
                                networkData.wordsData.cardsType = cards_type;
                            }
                            if(selected_cards != null && !selected_cards.equals(networkData.wordsData.selectedCards)) {
                                refreshGame = true;
                                networkData.wordsData.selectedCards = selected_cards;
                            }
                            // getValue gives null when no card is pending, and -1 also means none;
                            // isCardIndex keeps the later lookup words[cards.get(index)] inside
                            // both lists.
                            Integer card_to_confirm = snapshot.child("card_to_confirm").getValue(Integer.class);
                            if( card_to_confirm != null && card_to_confirm != -1 && isCardIndex(card_to_confirm)) {
                                boolean card_changed = card_to_confirm != networkData.getCardToConfirm();
                                networkData.setCardToConfirm(card_to_confirm);
                                // Turn holds a guesser role, so only the guessers of the team
                                // whose turn it is get the confirm dialog, once per pending card.
                                if(card_changed && networkData.wordsData.turn == networkData.getRole()) {
                                    showConfirmDialog(networkData.wordsData.words[networkData.wordsData.cards.get(card_to_confirm)]);
                                }
                            }
                            else {
                                // With no valid pending card the local value is reset and any open
                                // confirm dialog closes, so when one guesser confirms or cancels,
                                // the dialog also disappears for teammates.
                                networkData.setCardToConfirm(-1);
                                if(confirmDialog != null) {
                                    if (confirmDialog.isShowing()) {
                                        confirmDialog.dismiss();
                                    }
                                }
                            }
                            // refreshGame draws only once the activity, view and game mode are all
                            // present; until then the flag stays set.
                            if (refreshGame) {
                                refreshGame();
                            }
                            // Switches screens only on the lobby-to-game transition; setting the
                            // mode first keeps later snapshots from replacing the fragment again.
                            if(networkData.getMode() == GlobalData.LOBBY) { //game screen
                                networkData.setMode(GlobalData.GAME);
                                goToGame();
                            }
                        }

                        // Mirrors the server mode after the branches, which compared against the
                        // previous local mode to detect screen transitions.
                        if (mode != null) {
                            networkData.setMode(mode);
                        }
                        // Only the master refreshes last_time, once per change of the game node.
                        if (networkData.isMaster()) {
                            updateGameTime();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                }
        );
        // Shows the lobby at once; the listener later moves to the game screen if the room is
        // already playing.
        goToLobby();
    }

    /**
     * Returns everyone to the lobby: empty strings clear the card lists, which the listener treats
     * as absent, and -1 clears the pending card; turn and users stay as they are.
     */
    @Override
    void restartGame() {
        Map<String, Object> map = new HashMap<>();
        map.put("mode", GlobalData.LOBBY);
        map.put("cards", "");
        map.put("cards_type", "");
        map.put("selected_cards", "");
        map.put("card_to_confirm", -1);
        currentGameReference.updateChildren(map);
    }

    /**
     * The flag is cleared before posting, so a snapshot arriving meanwhile can set it again. On
     * the UI thread it recounts remaining cards, highlights the team whose turn it is, and colours
     * selected cards for the player's side.
     */
    void refreshGame() {
        if(activity != null && view != null && current_mode == GlobalData.GAME) {
            refreshGame = false;
            activity.runOnUiThread(() -> {
                TextView txtFirstTeam = view.findViewById(R.id.txt_first_team);
                TextView txtSecTeam = view.findViewById(R.id.txt_sec_team);
                networkData.wordsData.countRemaining();
                txtFirstTeam.setText( String.valueOf(networkData.wordsData.remain_blue) );
                txtSecTeam.setText( String.valueOf(networkData.wordsData.remain_pink) );

                // Any turn value other than blue guesser highlights the pink team.
                if (networkData.wordsData.turn == GlobalData.BLUE_GUESSER) {
                    txtFirstTeam.setBackgroundResource(R.drawable.button_blue_team_selected);
                    txtSecTeam.setBackgroundResource(R.drawable.button_pink_team);
                    if(turnChanged && GlobalData.ADDITIONAL_INFO) {
                        turnChanged = false;
                        DuplicateCode.showToast(activity.getString(R.string.blueTurn), activity);
                    }
                } else {
                    txtFirstTeam.setBackgroundResource(R.drawable.button_blue_team);
                    txtSecTeam.setBackgroundResource(R.drawable.button_pink_team_selected);
                    if(turnChanged && GlobalData.ADDITIONAL_INFO) {
                        turnChanged = false;
                        DuplicateCode.showToast(activity.getString(R.string.pinkTurn), activity);
                    }
                }

                // The first redraw that sees a team at zero remaining or the killer card pressed
                // sets game_end, so each game schedules the colour reveal at 1 s and the end
                // dialog at 2 s only once; goToLobby clears the flag for the next game. Captains
                // and guessers use different colour methods, and guessers also lose their word
                // buttons.
                if (networkData.getRole() == GlobalData.BLUE_CAPTAIN || networkData.getRole() == GlobalData.PINK_CAPTAIN) {
                    if((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed) && !game_end) {
                        game_end = true;
                        new Timer().schedule(new CaptainColorsTask(this), 1000);
                        new Timer().schedule(new CaptainEndTask(this), 2000);
                    }
                    // Every selected card is recoloured on each redraw, not only the newly added
                    // one.
                    for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
                        showColorCaptain(networkData.wordsData.selectedCards.get(i));
                    }
                } else {
                    if((networkData.wordsData.remain_pink <= 0 || networkData.wordsData.remain_blue <= 0 || networkData.wordsData.killer_pressed) && !game_end) {
                        game_end = true;
                        disableWordButtons();
                        new Timer().schedule(new GuesserColorsTask(this), 1000);
                        new Timer().schedule(new GuesserEndTask(this), 2000);
                    }
                    for (int i = 0; i<networkData.wordsData.selectedCards.size(); i++) {
                        showColorGuessers(networkData.wordsData.selectedCards.get(i));
                    }
                }
            });
        }
    }

    /**
     * Appends the word to the layout's prompt text and makes the dialog non-cancelable, so the
     * player must choose: confirm records the card through confirmCard, cancel writes -1, which
     * closes the dialog on every client through the listener.
     */
    private void showConfirmDialog(String word) {
        activity.runOnUiThread(() -> {
            confirmDialog = new Dialog(activity);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setContentView(R.layout.confirm_card_dialog);

            try {
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (NullPointerException ignored) {
            }

            confirmDialog.setCancelable(false);

            AutoResizeTextView confirmText = confirmDialog.findViewById(R.id.confirmText);
            confirmText.setText(confirmText.getText() + word);
            Button confirmButton = confirmDialog.findViewById(R.id.confirmButton);
            Button cancelButton = confirmDialog.findViewById(R.id.cancelButton);

            confirmButton.setOnClickListener(view -> {
                confirmCard();
                confirmDialog.dismiss();
            });

            cancelButton.setOnClickListener(view -> {
                selectCard(-1);
                confirmDialog.dismiss();
            });

            confirmDialog.show();
        });
    }

    /**
     * Checks that index is a position in cards and that the word id stored there is a valid index
     * into words; e.g. with 25 cards and 400 words, index 25 fails, and index 3 holding 512 fails
     * too.
     */
    private boolean isCardIndex(int index) {
        List<Integer> cards = networkData.wordsData.cards;
        if (cards == null || index < 0 || index >= cards.size()) {
            return false;
        }
        Integer word = cards.get(index);
        return word != null && networkData.wordsData.words != null
                && word >= 0 && word < networkData.wordsData.words.length;
    }

    /**
     * Proposes a card for the team to confirm, or withdraws it with -1; the listener on each
     * client then shows or closes the confirm dialog.
     */
    void selectCard(int index) {
        currentGameReference.child("card_to_confirm").setValue(index);
    }

    /**
     * Rebuilds selected_cards as a comma-joined string with the pending card appended, e.g. [3, 7]
     * plus 12 gives "3,7,12", and [] plus 12 gives "12". If the card is already selected, none is
     * pending, or it lies outside cardsType, nothing is written.
     */
    void confirmCard() {
        StringBuilder new_selected_cards = new StringBuilder();
        boolean already = false;
        for (int i = 0; i < networkData.wordsData.selectedCards.size(); i++) {
            if(networkData.wordsData.selectedCards.get(i).intValue() == networkData.getCardToConfirm()) {
                already = true;
            }
            new_selected_cards.append(networkData.wordsData.selectedCards.get(i).toString()).append(",");
        }
        if(networkData.getCardToConfirm() != -1 && !already
                && networkData.getCardToConfirm() >= 0
                && networkData.wordsData.cardsType != null
                && networkData.getCardToConfirm() < networkData.wordsData.cardsType.size()) {
            new_selected_cards.append(networkData.getCardToConfirm());
            // A card whose type equals the current turn value keeps the turn; any other type
            // passes it to the other guesser team. The cleared pending card, the turn and the new
            // list go in one updateChildren call, so all three change together.
            int new_turn = networkData.wordsData.turn;
            if (networkData.wordsData.cardsType.get(networkData.getCardToConfirm()) != new_turn) {
                if (new_turn == GlobalData.BLUE_GUESSER) {
                    new_turn = GlobalData.PINK_GUESSER;
                } else {
                    new_turn = GlobalData.BLUE_GUESSER;
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("card_to_confirm", -1);
            map.put("turn", new_turn);
            map.put("selected_cards", new_selected_cards.toString());
            currentGameReference.updateChildren(map);
        }
    }


    /**
     * Reattaches buttons that depend on mastership: in the lobby only the master sees the start
     * button, in a game the menu opens the master or regular variant. The master info toast
     * appears at most once, guarded by masterInfoShown.
     */
    private void refreshButtons() {
        if(activity != null && view != null) {
            activity.runOnUiThread(() -> {
                if (networkData.getMode() == GlobalData.LOBBY) {
                    Button startButton = view.findViewById(R.id.startButton);
                    if (networkData.isMaster()) {
                        startButton.setVisibility(View.VISIBLE);
                        startButton.setOnClickListener((View v) -> startGame());
                    } else {
                        startButton.setVisibility(View.INVISIBLE);
                    }
                } else if (networkData.getMode() == GlobalData.GAME) {
                    Button menuButton = view.findViewById(R.id.menu);
                    menuButton.setOnClickListener( (View v) -> {
                        if (networkData.isMaster()) {
                            DuplicateCode.showMenuDialogOnlineMaster(activity, this);
                        } else {
                            DuplicateCode.showMenuDialogOnline(activity, this);
                        }
                    });
                }
                if (GlobalData.ADDITIONAL_INFO && !masterInfoShown && networkData.isMaster()) {
                    masterInfoShown = true;
                    DuplicateCode.showToast(activity.getString(R.string.masterInfo), activity);
                }
            });
        }
    }

    /**
     * Clearing view makes refreshGame and refreshButtons skip until setView supplies a new one.
     */
    private void goToGame() {
        view = null;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new FirebaseGame(this));
        transaction.commit();
    }

    /**
     * Also wipes the word data and game_end, so the next game starts with fresh cards and can end
     * again.
     */
    private void goToLobby() {
        networkData.wordsData.clear();
        game_end = false;
        view = null;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new FirebaseLobby(this));
        transaction.commit();
    }

    void setTurn(int new_turn) {
        currentGameReference.child("turn").setValue(new_turn);
    }

    /**
     * Fills the pink captain first, then the blue captain, then the guesser side with fewer
     * players, pink on a tie; e.g. roles [pink captain, blue captain, blue guesser] give pink
     * guesser.
     */
    int findRole(List<Integer> roles) {
        int blue_captain_cnt = 0;
        int pink_captain_cnt = 0;
        int blue_players_cnt = 0;
        int pink_players_cnt = 0;

        for (int role : roles) {
            if (role == GlobalData.PINK_CAPTAIN) {
                pink_captain_cnt += 1;
            } else if (role == GlobalData.BLUE_CAPTAIN) {
                blue_captain_cnt += 1;
            } else if (role == GlobalData.BLUE_GUESSER) {
                blue_players_cnt += 1;
            } else if (role == GlobalData.PINK_GUESSER) {
                pink_players_cnt += 1;
            }
        }

        if (pink_captain_cnt == 0) {
            return GlobalData.PINK_CAPTAIN;
        } else if (blue_captain_cnt == 0) {
            return GlobalData.BLUE_CAPTAIN;
        } else if (blue_players_cnt >= pink_players_cnt) {
            return GlobalData.PINK_GUESSER;
        } else {
            return GlobalData.BLUE_GUESSER;
        }

    }

    /**
     * Draws new words locally, then publishes them: cards and types as comma-joined strings with
     * the trailing comma cut off, an empty selection, the starting turn and mode game. It needs at
     * least one card, because the cut assumes a non-empty string.
     */
    void startGame() {
        StringBuilder new_cards = new StringBuilder();
        StringBuilder new_cards_type = new StringBuilder();
        networkData.wordsData.chooseRandomData();
        for (int i=0; i<networkData.wordsData.cards.size(); i++) {
            new_cards.append(networkData.wordsData.cards.get(i).toString()).append(",");
            new_cards_type.append(networkData.wordsData.cardsType.get(i).toString()).append(",");
        }
        Map<String, Object> map = new HashMap<>();
        map.put("mode", GlobalData.GAME);
        map.put("cards", new_cards.substring(0, new_cards.length()-1));
        map.put("cards_type", new_cards_type.substring(0, new_cards_type.length()-1));
        map.put("selected_cards", "");
        map.put("turn", networkData.wordsData.turn);
        currentGameReference.updateChildren(map);
    }

    @Override
    void changeUserRole(String username, int role) {
        currentGameReference.child("users/" + username + "/role").setValue(role);
    }

    /**
     * Both role writes go in one updateChildren call, so a swap reaches listeners as a single
     * change.
     */
    @Override
    void changeUserRoles(String username1, int role1, String username2, int role2) {
        Map<String, Object> values = new HashMap<>();
        values.put("users/" + username1 + "/role", role1);
        values.put("users/" + username2 + "/role", role2);
        currentGameReference.updateChildren(values);
        updateGameTime();
    }

    /**
     * Draws five characters independently from a 31-character alphabet, giving 31^5 = 28,629,151
     * possible codes; newGame retries when a code is taken.
     */
    String generateRandomString() {
        StringBuilder new_name = new StringBuilder();
        String letters = "123456789abcdfghjkmnpqrstuvwxyz";
        for (int i = 0; i< 5; i++) {
            new_name.append(letters.charAt(new Random().nextInt(31)));
        }
        return new_name.toString();
    }

    /**
     * Detaches the game listener before going offline; start() brings the database back online.
     */
    @Override
    void close() {
        if(gameListener != null) {
            currentGameReference.removeEventListener(gameListener);
        }
        firebaseDatabase.goOffline();
    }

    /**
     * Set in start(), or in joinGame when still null.
     */
    FirebaseDatabase firebaseDatabase;
    FirebaseUser firebaseUser;
    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Handle of the listener added in connectionSequence, kept so close() can remove it.
     */
    ValueEventListener gameListener;
    DatabaseReference currentUserReference;
    DatabaseReference currentRoomReference;
    /**
     * Points at rooms/<code>/game and is set only by connectionSequence, so every method writing
     * through it needs that call first.
     */
    DatabaseReference currentGameReference;
}
