/*
 * Runs every online job twice, once through Firebase and once through the HTTP game server. One
 * local GameServer serves the whole class, and GlobalData is pointed at it before each test.
 * Players creates several MainActivity instances in one process and reads their screens. waitFor
 * is used wherever a reply from another player must arrive first. Tests drive the real screens by
 * clicking views, and check toasts and dialogs through Robolectric's shadows. As the assertions
 * use them, game[0] is the master, game[1] a captain, and game[2] and game[3] the pink and blue
 * guessers.
 */
package com.belvara.tajniludzie;

import static com.belvara.tajniludzie.Players.board;
import static com.belvara.tajniludzie.Players.code;
import static com.belvara.tajniludzie.Players.connection;
import static com.belvara.tajniludzie.Players.screen;
import static com.belvara.tajniludzie.Players.text;
import static com.belvara.tajniludzie.Players.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the online game, each run through Firebase and through the HTTP game server, with
 * several players in one process.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JobsTest {
    /**
     * Static, so one server serves both parameter runs and every test; setUp starts it only on
     * first use.
     */
    private static HttpServer server;
    private final boolean firebase;
    private final Players players = new Players();

    @ParameterizedRobolectricTestRunner.Parameters(name = "firebase={0}")
    public static List<Object[]> connections() {
        // One run per element: true sets GlobalData.useFirebase, and false routes play through the
        // HTTP server.
        return Arrays.asList(new Object[]{true}, new Object[]{false});
    }

    public JobsTest(boolean firebase) {
        this.firebase = firebase;
    }

    @Before
    public void setUp() throws IOException {
        GlobalData.useFirebase = firebase;
        if (server == null) {
            // The port actually used is read back from the server's address on the next line.
            server = GameServer.start(0);
        }
        // Set before each test, because useFirebase and serverAddress are static and shared by
        // every test in the process.
        GlobalData.serverAddress = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so each test's players are ended before the next
        // test creates its own.
        players.close();
    }

    @Test
    public void newGameMakesTheCreatorMasterAndPinkCaptain() {
        MainActivity ala = players.inLobby("ala", null);
        // Both backends are expected to hand out five-character codes.
        assertEquals(5, code(ala).length());
        assertEquals(GlobalData.PINK_CAPTAIN, connection(ala).networkData.getRole());
        assertTrue(connection(ala).networkData.isMaster());
        // The creator's name appears on the pink captain button, where refreshLobby lists names
        // one per line under the role name.
        assertTrue(text(ala, R.id.pinkCaptainButton).contains("ala"));
        assertEquals(View.VISIBLE, ala.findViewById(R.id.startButton).getVisibility());
    }

    @Test
    public void joinByCodeTakesTheFreeRoleAndRefusesUnknownCodesAndTakenNames() {
        MainActivity ala = players.inLobby("ala", null);
        MainActivity bob = players.inLobby("bob", code(ala));
        // With the pink captain seat held, the second player is expected to get the blue captain
        // seat.
        assertEquals(GlobalData.BLUE_CAPTAIN, connection(bob).networkData.getRole());
        assertEquals(View.INVISIBLE, bob.findViewById(R.id.startButton).getVisibility());
        // ala's lobby updates only after bob's join reaches it, so the test waits rather than
        // asserting at once.
        waitFor(() -> text(ala, R.id.blueCaptainButton).contains("bob"));

        MainActivity taken = players.player("ala", code(ala));
        // Firebase reports errors with the app's own strings, while the HTTP server's error text
        // is shown as it arrives, so the expected toast differs per run.
        String name_taken = firebase ? taken.getString(R.string.wrongUserName) : "Error: The name ala is already in the game";
        waitFor(() -> ShadowToast.showedToast(name_taken));
        MainActivity unknown = players.player("cid", "zzzzz");
        String wrong_code = firebase ? unknown.getString(R.string.wrongGameCode) : "Error: No game has the code zzzzz";
        waitFor(() -> ShadowToast.showedToast(wrong_code));
        // A refused join leaves the player on the start screen.
        assertTrue(screen(taken) instanceof StartFragment && screen(unknown) instanceof StartFragment);
    }

    @Test
    public void joiningARunningGameChoosesAFreeSeat() {
        MainActivity[] game = players.game();
        MainActivity eve = players.player("eve", connection(game[0]).networkData.getGameName());
        // Joining a game that is already running opens a dialog of seats instead of the lobby.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both captain seats are taken in a running game, so only guesser seats stay enabled.
        assertFalse(dialog.findViewById(R.id.pinkCaptainButton).isEnabled());
        assertFalse(dialog.findViewById(R.id.blueCaptainButton).isEnabled());
        assertTrue(dialog.findViewById(R.id.blueGuessersButton).isEnabled());
        dialog.findViewById(R.id.blueGuessersButton).performClick();
        // Firebase joins at the tap, so a second tap must not be possible.
        assertTrue(!firebase || !dialog.isShowing());
        // The game screen must be up with all 25 cards before the role is checked.
        waitFor(() -> screen(eve) instanceof OnlineGame && board(eve).getChildCount() == WordsData.CARDS);
        assertEquals(GlobalData.BLUE_GUESSER, connection(eve).networkData.getRole());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lobbyChangesRolesAndSwapsAHeldCaptainSeat() {
        MainActivity ala = players.inLobby("ala", null);
        MainActivity bob = players.inLobby("bob", code(ala));
        MainActivity cid = players.inLobby("cid", code(ala));
        cid.findViewById(R.id.blueGuessersButton).performClick();
        waitFor(() -> text(ala, R.id.blueGuessersButton).contains("cid") && text(bob, R.id.blueGuessersButton).contains("cid"));
        assertFalse(text(ala, R.id.pinkGuessersButton).contains("cid"));
        waitFor(() -> connection(cid).networkData.getRole() == GlobalData.BLUE_GUESSER);

        cid.findViewById(R.id.pinkCaptainButton).performClick();
        waitFor(() -> text(bob, R.id.pinkCaptainButton).contains("cid") && text(bob, R.id.blueGuessersButton).contains("ala"));
        waitFor(() -> connection(ala).networkData.getRole() == GlobalData.BLUE_GUESSER
                && connection(cid).networkData.getRole() == GlobalData.PINK_CAPTAIN);
    }

    @Test
    public void startGameShowsTheSameBoardEverywhere() {
        MainActivity[] game = players.game();
        WordsData words = connection(game[0]).networkData.wordsData;
        for (MainActivity player : game) {
            for (int i = 0; i < WordsData.CARDS; i++) {
                assertEquals(words.words[words.cards.get(i)], ((Button) board(player).getChildAt(i)).getText().toString());
            }
        }
        int type = words.cardsType.get(0);
        // A captain's word has the darker text colour of its card's type, indexed the same way as
        // CARD_COLORS.
        assertEquals(BasicConnection.CAPTAIN_TEXT_COLORS[type - GlobalData.PINK_GUESSER], ((Button) board(game[1]).getChildAt(0)).getCurrentTextColor());
        // The starting team has 9 cards and the other team 8. txt_first_team shows blue's count
        // and txt_sec_team pink's, so a blue start gives 9 and 8.
        assertEquals(words.turn == GlobalData.BLUE_GUESSER ? "9" : "8", text(game[2], R.id.txt_first_team));
        assertEquals(words.turn == GlobalData.PINK_GUESSER ? "9" : "8", text(game[2], R.id.txt_sec_team));
        // The whose-turn toast is expected once the game starts.
        assertTrue(ShadowToast.showedToast(game[2].getString(words.turn == GlobalData.PINK_GUESSER ? R.string.pinkTurn : R.string.blueTurn)));
    }

    @Test
    public void guessIsConfirmedOrCancelledByTheTeamInTurn() {
        MainActivity[] game = players.game();
        WordsData words = connection(game[0]).networkData.wordsData;
        int turn = words.turn;
        MainActivity guesser = turn == GlobalData.PINK_GUESSER ? game[2] : game[3];
        MainActivity other = turn == GlobalData.PINK_GUESSER ? game[3] : game[2];
        // A neutral card is chosen so that confirming it does not end the game.
        int position = words.cardsType.indexOf(WordsData.NEUTRAL);

        // OnlineGame drops the other team's tap because that player's role is not the turn, so
        // only the guesser's dialog opens.
        board(other).getChildAt(position).performClick();
        board(guesser).getChildAt(position).performClick();
        waitFor(() -> isShowing(connection(guesser).confirmDialog));
        assertFalse(isShowing(connection(other).confirmDialog));
        connection(guesser).confirmDialog.findViewById(R.id.cancelButton).performClick();
        // Cancelling must reset the pending card to -1 on both guessers' devices.
        waitFor(() -> connection(other).networkData.getCardToConfirm() == -1 && connection(guesser).networkData.getCardToConfirm() == -1);

        board(guesser).getChildAt(position).performClick();
        waitFor(() -> isShowing(connection(guesser).confirmDialog));
        connection(guesser).confirmDialog.findViewById(R.id.confirmButton).performClick();
        for (MainActivity player : game) {
            // Revealing a neutral card is expected to colour it on every screen and pass the turn
            // to the other team.
            waitFor(() -> board(player).getChildAt(position).getBackground() instanceof ColorDrawable
                    && connection(player).networkData.wordsData.turn != turn);
            assertEquals(BasicConnection.CARD_COLORS[WordsData.NEUTRAL - GlobalData.PINK_GUESSER],
                    ((ColorDrawable) board(player).getChildAt(position).getBackground()).getColor());
        }
        // showColorGuessers disables the revealed card on a guesser's board.
        assertFalse(board(guesser).getChildAt(position).isEnabled());
    }

    @Test
    public void guesserInTurnPassesTheTurn() {
        MainActivity[] game = players.game();
        int turn = connection(game[0]).networkData.wordsData.turn;
        game[turn == GlobalData.PINK_GUESSER ? 3 : 2].findViewById(R.id.passButton).performClick();
        game[turn == GlobalData.PINK_GUESSER ? 2 : 3].findViewById(R.id.passButton).performClick();
        for (MainActivity player : game) {
            waitFor(() -> connection(player).networkData.wordsData.turn != turn && connection(player).networkData.wordsData.turn != -1);
        }
    }

    @Test
    public void killerEndsTheGameAndTheEndDialogRestartsIt() {
        MainActivity[] game = players.game();
        WordsData words = connection(game[0]).networkData.wordsData;
        boolean pink = words.turn == GlobalData.PINK_GUESSER;
        MainActivity guesser = game[pink ? 2 : 3];
        // The team in turn reveals the killer, so the other team must win.
        board(guesser).getChildAt(words.cardsType.indexOf(WordsData.KILLER)).performClick();
        waitFor(() -> isShowing(connection(guesser).confirmDialog));
        connection(guesser).confirmDialog.findViewById(R.id.confirmButton).performClick();
        // Every guesser's cards end disabled, and the captain's board shows the card colours as
        // backgrounds.
        waitFor(() -> !board(game[3]).getChildAt(0).isEnabled() && !board(game[2]).getChildAt(0).isEnabled());
        waitFor(() -> board(game[1]).getChildAt(words.cardsType.indexOf(GlobalData.PINK_GUESSER)).getBackground() instanceof ColorDrawable);
        // Waits for one end dialog per player.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count() == game.length);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        // When pink reveals the killer, confirmCard passes the turn to blue and remain_blue is
        // above 0, so showEndDialogOnline computes pink_wins as false and shows blueWins.
        assertEquals(guesser.getString(pink ? R.string.blueWins : R.string.pinkWins),
                shadowOf(end).getMessage().toString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only the master's end dialog has a restart button, so this clicks exactly that one.
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        for (MainActivity player : game) {
            waitFor(() -> screen(player) instanceof OnlineLobby);
        }
    }

    @Test
    public void masterMenuRestartsTheGame() {
        MainActivity[] game = players.game();
        game[0].findViewById(R.id.menu).performClick();
        // Item 0 of the master's menu is restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        for (MainActivity player : game) {
            waitFor(() -> screen(player) instanceof OnlineLobby);
        }
    }

    @Test
    public void leavingHandsTheMasterToTheFirstRemainingPlayer() {
        MainActivity[] game = players.game();
        MainActivity guesser = game[connection(game[0]).networkData.wordsData.turn == GlobalData.PINK_GUESSER ? 2 : 3];
        // A card is left pending so the test can check that the master leaving does not disturb
        // it.
        board(guesser).getChildAt(0).performClick();
        waitFor(() -> isShowing(connection(guesser).confirmDialog));
        Dialog asked = connection(guesser).confirmDialog;
        game[0].findViewById(R.id.menu).performClick();
        // Item 1 of the master's menu is leave, which disconnects and opens the start screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> screen(game[0]) instanceof StartFragment);
        // game[0] is ala, so the others must drop that name from their user lists and make game[1]
        // the master.
        waitFor(() -> connection(game[1]).networkData.isMaster() && !connection(guesser).networkData.getUsers().contains("ala"));
        // The pending card did not change, so its dialog stays the only one.
        assertSame(asked, connection(guesser).confirmDialog);
        // The new master is told by a toast.
        waitFor(() -> ShadowToast.showedToast(game[1].getString(R.string.masterInfo)));
        game[1].findViewById(R.id.menu).performClick();
        // Restart is now item 0 of the new master's menu, and it takes the others back to a lobby
        // that has no seat for ala.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> screen(game[1]) instanceof OnlineLobby && screen(game[2]) instanceof OnlineLobby);
        assertEquals(View.VISIBLE, game[1].findViewById(R.id.startButton).getVisibility());
        assertFalse(text(game[2], R.id.pinkCaptainButton).contains("ala"));
    }

    private static boolean isShowing(Dialog dialog) {
        // Treats a dialog that was never created as not showing.
        return dialog != null && dialog.isShowing();
    }
}
