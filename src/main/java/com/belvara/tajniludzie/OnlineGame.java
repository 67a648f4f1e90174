/*
 * Builds the board from networkData.wordsData when the view is created, and wires card taps, the
 * pass button and the menu to the connection. It then registers the view so the connection's later
 * updates draw onto it. A card tap or pass only acts when this player's role equals
 * wordsData.turn.
 */
package com.belvara.tajniludzie;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The game: 25 word cards, the counters, passing the turn and the menu. Captains see every card's
 * colour in its word; a guesser of the team in turn picks a card. It draws what networkData holds
 * when it opens; the connection keeps it current.
 */
public class OnlineGame extends Fragment {
    final BasicConnection connection;

    OnlineGame(BasicConnection connection) {
        super(R.layout.game);
        this.connection = connection;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // A player who joins a running game picks a seat in this dialog; it is closed once the
        // game screen opens.
        if (connection.selectTeamDialog != null) {
            connection.selectTeamDialog.dismiss();
        }
        NetworkData networkData = connection.networkData;
        WordsData wordsData = networkData.wordsData;
        boolean captain = networkData.getRole() == GlobalData.PINK_CAPTAIN || networkData.getRole() == GlobalData.BLUE_CAPTAIN;
        GridLayout board = view.findViewById(R.id.board);
        for (int i = 0; i < wordsData.cards.size(); i++) {
            int position = i;
            Button card = new Button(requireContext());
            card.setText(wordsData.words[wordsData.cards.get(i)]);
            if (captain) {
                card.setTextColor(BasicConnection.CAPTAIN_TEXT_COLORS[wordsData.cardsType.get(i) - GlobalData.PINK_GUESSER]);
            }
            card.setOnClickListener(v -> {
                // Captain roles 0 and 1 never equal a guesser turn, so captains cannot pick cards.
                if (networkData.getRole() == wordsData.turn) {
                    selectCard(position);
                }
            });
            // Weight 1 in both specs with width 0 makes the columns share the board's width
            // equally, whatever the word lengths.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            board.addView(card, params);
        }
        view.findViewById(R.id.passButton).setOnClickListener(v -> {
            if (networkData.getRole() == wordsData.turn) {
                // Passing hands the turn to the other guesser role: BLUE_GUESSER goes to
                // PINK_GUESSER and back.
                connection.setTurn(wordsData.turn == GlobalData.BLUE_GUESSER ? GlobalData.PINK_GUESSER : GlobalData.BLUE_GUESSER);
            }
        });
        view.findViewById(R.id.menu).setOnClickListener(v -> {
            if (networkData.isMaster()) {
                DuplicateCode.showMenuDialogOnlineMaster(connection.activity, connection);
            } else {
                DuplicateCode.showMenuDialogOnline(connection.activity, connection);
            }
        });
        // The view is registered and current_mode is set before refreshGame, so that refresh draws
        // onto this screen.
        connection.setView(view);
        connection.current_mode = GlobalData.GAME;
        connection.refreshGame();
        if (connection instanceof NetworkConnection) {
            ((NetworkConnection) connection).setPaused(false);
        }
    }

    private void selectCard(int position) {
        // FirebaseConnection takes the position as a number. Any other connection is treated as a
        // NetworkConnection and gets it as a string.
        if (connection instanceof FirebaseConnection) {
            ((FirebaseConnection) connection).selectCard(position);
        } else {
            ((NetworkConnection) connection).selectCard(String.valueOf(position));
        }
    }
}
