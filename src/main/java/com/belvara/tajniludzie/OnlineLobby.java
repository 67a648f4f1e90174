/*
 * Draws the lobby from networkData when its view is created and sends role taps to the connection.
 * It hands over its view so later refreshLobby calls redraw the role buttons.
 */
package com.belvara.tajniludzie;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * The lobby: the room code, the players under their roles, and the master's start button. It
 * draws what networkData holds when it opens; the connection keeps it current.
 */
public class OnlineLobby extends Fragment {
    final BasicConnection connection;

    OnlineLobby(BasicConnection connection) {
        super(R.layout.lobby);
        this.connection = connection;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.gameCode)).setText(connection.networkData.getGameName());
        for (int role = GlobalData.PINK_CAPTAIN; role <= GlobalData.BLUE_GUESSER; role++) {
            // Each pass makes its own copy, because the lambda can capture only an effectively
            // final variable and role changes on every iteration.
            int new_role = role;
            view.findViewById(BasicConnection.ROLE_BUTTONS[role]).setOnClickListener(v -> changeRole(new_role));
        }
        Button startButton = view.findViewById(R.id.startButton);
        // INVISIBLE hides the button from players who are not master but keeps its space in the
        // layout.
        startButton.setVisibility(connection.networkData.isMaster() ? View.VISIBLE : View.INVISIBLE);
        startButton.setOnClickListener(v -> connection.startGame());
        connection.setView(view);
        connection.current_mode = GlobalData.LOBBY;
        connection.refreshLobby();
        if (connection instanceof NetworkConnection) {
            ((NetworkConnection) connection).setPaused(false);
        }
    }

    /**
     * Taking a captain seat that another player holds swaps the two players' roles.
     */
    private void changeRole(int role) {
        NetworkData networkData = connection.networkData;
        List<String> holders = networkData.roleArrays.get(role);
        boolean captain = role == GlobalData.PINK_CAPTAIN || role == GlobalData.BLUE_CAPTAIN;
        // When cid, a blue guesser, taps the pink captain seat held by ala, this sends cid to role
        // 0 and ala to role 3. Tapping one's own seat, an empty captain seat or a guesser seat
        // just changes this user's role.
        if (captain && !holders.isEmpty() && !holders.get(0).equals(networkData.getUserName())) {
            connection.changeUserRoles(networkData.getUserName(), role, holders.get(0), networkData.getRole());
        } else {
            connection.changeUserRole(networkData.getUserName(), role);
        }
    }
}
