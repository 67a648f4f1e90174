/*
 * Checks game rules directly on FirebaseConnection and WordsData. It covers the seat choice, the
 * deal and the count, which confirmations confirmCard writes back, and that bad cards to confirm
 * open no dialog. read() fetches the game node through a single-value listener and runs the main
 * looper so that the callback has fired. Only the last test builds players, and tearDown closes
 * them.
 */
package com.belvara.tajniludzie;

import static com.belvara.tajniludzie.GlobalData.BLUE_CAPTAIN;
import static com.belvara.tajniludzie.GlobalData.BLUE_GUESSER;
import static com.belvara.tajniludzie.GlobalData.PINK_CAPTAIN;
import static com.belvara.tajniludzie.GlobalData.PINK_GUESSER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules that the jobs rest on: seats, the deal and the count, and what FirebaseConnection
 * accepts as a guess.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Players players = new Players();

    @After
    public void tearDown() {
        players.close();
    }

    @Test
    public void findRoleFillsPinkThenBlueCaptainThenTheSmallerTeamWithTiesToPink() {
        FirebaseConnection connection = new FirebaseConnection();
        // Each list holds the roles already taken. The pink captain seat comes first whenever it
        // is free, even when blue seats are filled.
        assertEquals(PINK_CAPTAIN, connection.findRole(Arrays.asList(BLUE_CAPTAIN, PINK_GUESSER)));
        assertEquals(BLUE_CAPTAIN, connection.findRole(Arrays.asList(PINK_GUESSER, PINK_CAPTAIN)));
        // Both captains are taken, and blue has 0 guessers against pink's 1, so blue, the smaller
        // team, gets the seat.
        assertEquals(BLUE_GUESSER, connection.findRole(Arrays.asList(PINK_CAPTAIN, BLUE_CAPTAIN, PINK_GUESSER)));
        // One guesser per team is a tie, which goes to pink.
        assertEquals(PINK_GUESSER, connection.findRole(Arrays.asList(PINK_CAPTAIN, BLUE_CAPTAIN, PINK_GUESSER, BLUE_GUESSER)));
    }

    @Test
    public void dealGivesTheStartingTeamNineCardsAndCountRemainingFollowsTheReveals() {
        WordsData words = new WordsData();
        words.chooseRandomData();
        // A set of equal size proves the board's word indexes are distinct.
        assertEquals(WordsData.CARDS, new HashSet<>(words.cards).size());
        assertTrue(words.cards.stream().allMatch(word -> word >= 0 && word < words.words.length));
        // turn starts as the starting team's guesser role, and that team holds one card more than
        // other.
        int other = words.turn == PINK_GUESSER ? BLUE_GUESSER : PINK_GUESSER;
        assertEquals(9, Collections.frequency(words.cardsType, words.turn));
        assertEquals(8, Collections.frequency(words.cardsType, other));
        assertEquals(7, Collections.frequency(words.cardsType, WordsData.NEUTRAL));
        assertEquals(1, Collections.frequency(words.cardsType, WordsData.KILLER));

        // One blue and one neutral card are revealed. If pink starts, blue goes from 8 to 7 and
        // pink stays at 9. If blue starts, blue goes from 9 to 8 and pink stays at 8.
        words.selectedCards = Arrays.asList(words.cardsType.indexOf(BLUE_GUESSER), words.cardsType.indexOf(WordsData.NEUTRAL));
        words.countRemaining();
        assertEquals(words.turn == BLUE_GUESSER ? 8 : 7, words.remain_blue);
        assertEquals(words.turn == PINK_GUESSER ? 9 : 8, words.remain_pink);
        assertFalse(words.killer_pressed);
        // selectedCards is replaced, not added to, and revealing the killer alone sets
        // killer_pressed.
        words.selectedCards = Collections.singletonList(words.cardsType.indexOf(WordsData.KILLER));
        words.countRemaining();
        assertTrue(words.killer_pressed);
    }

    @Test
    public void confirmCardRevealsOnceAndPassesTheTurnOnAnotherColour() {
        FirebaseConnection connection = new FirebaseConnection();
        connection.start();
        connection.currentGameReference = connection.firebaseDatabase.getReference("rooms/rules/game");
        WordsData words = connection.networkData.wordsData;
        // Card 0 is pink, card 1 is blue and card 2 is neutral, with pink to guess.
        words.cardsType = Arrays.asList(PINK_GUESSER, BLUE_GUESSER, WordsData.NEUTRAL);
        words.turn = PINK_GUESSER;

        // Card 0 is pink's own card, so it is revealed, the turn stays pink and card_to_confirm
        // goes back to -1.
        confirm(connection, 0);
        assertEquals(Arrays.asList("0", PINK_GUESSER, -1), read(connection.currentGameReference));
        words.selectedCards = Collections.singletonList(0);
        // Card 2 is neutral, so it is appended as 0,2 and the turn passes to blue.
        confirm(connection, 2);
        assertEquals(Arrays.asList("0,2", BLUE_GUESSER, -1), read(connection.currentGameReference));

        // Refused: a card already revealed, one off the board, and none.
        for (int card : new int[]{0, 3, -1}) {
            // Clearing the node first makes any write visible. Three nulls prove confirmCard wrote
            // nothing for card 0 (already revealed), card 3 (the board length) or -1.
            connection.currentGameReference.setValue(null);
            confirm(connection, card);
            assertEquals(Arrays.asList(null, null, null), read(connection.currentGameReference));
        }
    }

    @Test
    public void cardToConfirmOffTheBoardOrItsWordsOpensNoDialog() {
        // Set before Players makes activities, so each activity opens a Firebase lobby.
        GlobalData.useFirebase = true;
        MainActivity[] game = players.game();
        int turn = Players.connection(game[0]).networkData.wordsData.turn;
        FirebaseConnection guesser = (FirebaseConnection) Players.connection(game[turn == PINK_GUESSER ? 2 : 3]);
        // WordsData.CARDS is one past the last board position.
        guesser.selectCard(WordsData.CARDS);
        ShadowLooper.idleMainLooper();
        assertFalse(guesser.confirmDialog.isShowing());
        // This time the bad card arrives through the database. cards holds a single index equal to
        // words.length, which is past the word list, and card 0 is put up for confirmation, all in
        // one change.
        Map<String, Object> values = new HashMap<>();
        values.put("cards", String.valueOf(guesser.networkData.wordsData.words.length));
        values.put("card_to_confirm", 0);
        guesser.currentGameReference.updateChildren(values);
        ShadowLooper.idleMainLooper();
        assertFalse(guesser.confirmDialog.isShowing());
        // Refusing the card also leaves card_to_confirm at -1 locally.
        assertEquals(-1, guesser.networkData.getCardToConfirm());
    }

    private static void confirm(FirebaseConnection connection, int card) {
        connection.networkData.setCardToConfirm(card);
        connection.confirmCard();
    }

    /** selected_cards, turn and card_to_confirm. */
    private static List<Object> read(DatabaseReference game) {
        DataSnapshot[] read = new DataSnapshot[1];
        game.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the posted callback; without it, read[0] would still be null.
        ShadowLooper.idleMainLooper();
        return Arrays.asList(read[0].child("selected_cards").getValue(String.class),
                read[0].child("turn").getValue(Integer.class), read[0].child("card_to_confirm").getValue(Integer.class));
    }
}
