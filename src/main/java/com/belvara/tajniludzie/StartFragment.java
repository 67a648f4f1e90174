/*
 * Reads the name and game code on the start screen. On a button tap it creates a fresh connection
 * of the kind that GlobalData.useFirebase chooses and asks it to create or join a game.
 */
package com.belvara.tajniludzie;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The start screen: a name, a game code, and a new game or a join through the connection that
 * GlobalData.useFirebase chooses.
 */
public class StartFragment extends Fragment {
    public StartFragment() {
        super(R.layout.start);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        EditText userName = view.findViewById(R.id.userName);
        EditText gameCode = view.findViewById(R.id.gameCode);
        view.findViewById(R.id.newGameButton).setOnClickListener(v -> connect(userName.getText().toString(), null));
        // The code is passed as typed, so an empty code is still a join with "" rather than a new
        // game.
        view.findViewById(R.id.joinGameButton).setOnClickListener(v -> connect(userName.getText().toString(), gameCode.getText().toString()));
    }

    /**
     * A new game when game_name is null, else a join.
     */
    private void connect(String user_name, String game_name) {
        MainActivity activity = (MainActivity) requireActivity();
        if (GlobalData.useFirebase) {
            FirebaseConnection connection = new FirebaseConnection();
            // For both kinds of connection the activity is set before any request starts; only the
            // Firebase connection gets start() before its request.
            connection.setActivity(activity);
            connection.start();
            if (game_name == null) {
                connection.newGame(user_name);
            } else {
                connection.joinGame(user_name, game_name);
            }
        } else {
            NetworkConnection connection = new NetworkConnection();
            connection.setActivity(activity);
            if (game_name == null) {
                connection.newGame(user_name);
            } else {
                connection.joinGame(user_name, game_name);
            }
        }
    }
}
