/*
 * Exercises NetworkConnection under Robolectric against a GameServer on a free loopback port, one
 * server per test. setUp turns Firebase off and points GlobalData.serverAddress at that port
 * before any activity exists. tearDown closes the players' connections before it stops the server.
 * Checks go through Players.waitFor, which runs main-looper work between tries.
 */
package com.belvara.tajniludzie;

import static com.belvara.tajniludzie.Players.connection;
import static com.belvara.tajniludzie.Players.screen;
import static com.belvara.tajniludzie.Players.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What only the HTTP game server's connection does: polling, its pause, and giving up.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer server;
    private final Players players = new Players();

    @Before
    public void setUp() throws IOException {
        GlobalData.useFirebase = false;
        server = GameServer.start(0);
        // Port 0 leaves the choice of port to the system, so the real port is read back from the
        // running server.
        GlobalData.serverAddress = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        players.close();
        server.stop(0);
    }

    @Test
    public void fiveFailedRequestsInARowEndTheSession() {
        MainActivity ala = players.inLobby("ala", null);
        // ala's connection is polling from the lobby when the server goes away. The test then
        // waits for StartFragment and checks for the connectionLostOnline toast.
        server.stop(0);
        waitFor(() -> screen(ala) instanceof StartFragment);
        assertTrue(ShadowToast.showedToast(ala.getString(R.string.connectionLostOnline)));
    }

    @Test
    public void dismissingTheSelectTeamDialogPausesPolling() throws InterruptedException {
        MainActivity[] game = players.game();
        // This is a fifth connection with no screen of its own, joining a game already running.
        // GameServer gives such a player role -1.
        NetworkConnection eve = new NetworkConnection();
        eve.setActivity(players.all.get(0));
        eve.joinGame("eve", connection(game[0]).networkData.getGameName());
        int turn = connection(game[0]).networkData.wordsData.turn;
        waitFor(() -> eve.networkData.wordsData.turn == turn);
        // This is taken to be the dialog eve opened after joining; cancel() also fires its cancel
        // listener, which dismiss() would not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.cancel();
        // cid, at index 2, is seated as pink guesser and dan as blue guesser, so the guesser of
        // the team in turn passes.
        game[turn == GlobalData.PINK_GUESSER ? 2 : 3].findViewById(R.id.passButton).performClick();
        waitFor(() -> connection(game[1]).networkData.wordsData.turn != turn);
        // This leaves time for polls eve would still make. waitFor(() -> true) then runs the main
        // looper once before the turn is compared.
        Thread.sleep(1500);
        waitFor(() -> true);
        assertEquals(turn, eve.networkData.wordsData.turn);
        eve.close();
    }

    @Test
    public void getDataResponseKeepsLocalListsOnEmptyFieldsAndFollowsTheMode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NetworkConnection connection = new NetworkConnection();
        connection.setActivity(activity);
        connection.networkData.setUserName("ala");
        // The method is private, so it is reached by reflection. The replies follow GameServer's
        // get_data lines: g game, u users, r roles, m mode, t turn, c cards, y card types, s
        // selected cards, p card to confirm.
        Method getDataResponse = NetworkConnection.class.getDeclaredMethod("getDataResponse", String.class);
        getDataResponse.setAccessible(true);
        getDataResponse.invoke(connection, "g\nuala,bob\nr0,1\nm0\nt\nc\ny\ns\np");
        // Empty u and r lines must keep the lists from the first reply, while t2 still sets the
        // turn to 2.
        getDataResponse.invoke(connection, "g\nu\nr\nm0\nt2\nc\ny\ns\np");
        assertEquals(Arrays.asList("ala", "bob"), connection.networkData.getUsers());
        assertEquals(Arrays.asList(0, 1), connection.networkData.getUsersRole());
        assertEquals(2, connection.networkData.wordsData.turn);

        // From LOBBY, the m1 reply switches the screen to OnlineGame with cards 0,1. The m0 reply
        // afterwards brings back OnlineLobby.
        connection.networkData.setMode(GlobalData.LOBBY);
        getDataResponse.invoke(connection, "g\nu\nr\nm1\nt2\nc0,1\ny2,3\ns\np");
        waitFor(() -> screen(activity) instanceof OnlineGame);
        assertEquals(Arrays.asList(0, 1), connection.networkData.wordsData.cards);
        getDataResponse.invoke(connection, "g\nu\nr\nm0\nt\nc\ny\ns\np");
        waitFor(() -> screen(activity) instanceof OnlineLobby);
        connection.close();
    }
}
