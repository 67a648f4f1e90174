/*
 * Holds one board: the word at each position, each position's type, which positions are revealed,
 * whose turn it is, and the counts that countRemaining derives. chooseRandomData deals a fresh
 * board and clear empties it. The screens and BasicConnection read these fields directly.
 */
package com.belvara.tajniludzie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The board: only indices into words travel between devices, so every device holds the same list.
 */
class WordsData {
    static final int CARDS = 25;
    /** Card types beside PINK_GUESSER and BLUE_GUESSER. */
    static final int NEUTRAL = 4;
    /**
     * Together with NEUTRAL above, the types run from 2 to 5, so subtracting PINK_GUESSER gives
     * colour indices 0–3, with the killer at 3.
     */
    static final int KILLER = 5;

    final String[] words = {
            "apple", "bank", "bark", "bat", "beach", "bear", "bell", "board", "bolt", "bond",
            "boot", "bow", "bridge", "bug", "cap", "card", "castle", "cat", "cell", "chair",
            "check", "chest", "circle", "clock", "cloud", "code", "comet", "cook", "court", "crane",
            "crown", "day", "diamond", "dog", "draft", "dragon", "drill", "duck", "engine", "eye",
            "fan", "field", "fire", "fish", "flute", "fork", "game", "ghost", "glass", "glove",
            "gold", "grass", "hand", "head", "heart", "horse", "ice", "iron", "jam", "jet",
            "key", "king", "kite", "knife", "lamp", "lead", "light", "line", "lock", "log",
            "mail", "map", "mark", "match", "moon", "mouse", "nail", "net", "night", "note",
            "oil", "orange", "page", "palm", "park", "pen", "pipe", "plane", "plate", "point",
            "queen", "ring", "rock", "rose", "ruler", "school", "ship", "shoe", "star", "train"
    };
    /** Word index per board position. */
    List<Integer> cards;
    /** Card type per board position. */
    List<Integer> cardsType;
    /** Positions revealed. */
    List<Integer> selectedCards;
    /** The guesser role whose turn it is. */
    int turn;
    int remain_blue;
    int remain_pink;
    boolean killer_pressed;

    WordsData() {
        clear();
    }

    void clear() {
        cards = new ArrayList<>();
        cardsType = new ArrayList<>();
        selectedCards = new ArrayList<>();
        turn = -1;
        remain_blue = 0;
        remain_pink = 0;
        killer_pressed = false;
    }

    /**
     * Deals 25 different words: 9 cards for the team that starts, 8 for the other, 7 neutral and
     * the killer.
     */
    void chooseRandomData() {
        clear();
        Random random = new Random();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            indices.add(i);
        }
        // Shuffling all 100 indices and taking the first 25 gives 25 different words in random
        // order.
        Collections.shuffle(indices, random);
        // Takes a copy, so cards does not stay a view onto indices.
        cards = new ArrayList<>(indices.subList(0, CARDS));
        turn = random.nextBoolean() ? GlobalData.PINK_GUESSER : GlobalData.BLUE_GUESSER;
        int other = turn == GlobalData.PINK_GUESSER ? GlobalData.BLUE_GUESSER : GlobalData.PINK_GUESSER;
        for (int i = 0; i < CARDS; i++) {
            // Before the shuffle, positions 0–8 get the starting team (9 cards), 9–16 the other
            // team (8), 17–23 neutral (7) and 24 the killer; the shuffle then spreads these types
            // over the board.
            cardsType.add(i < 9 ? turn : i < 17 ? other : i < 24 ? NEUTRAL : KILLER);
        }
        Collections.shuffle(cardsType, random);
    }

    /**
     * Counts the unrevealed cards of each team and whether the killer is revealed.
     */
    void countRemaining() {
        remain_blue = 0;
        remain_pink = 0;
        killer_pressed = false;
        for (int i = 0; i < cardsType.size(); i++) {
            // Each count is derived afresh from selectedCards, so repeated calls agree; with three
            // of nine pink cards revealed, remain_pink is 6.
            boolean selected = selectedCards.contains(i);
            int type = cardsType.get(i);
            if (selected && type == KILLER) {
                killer_pressed = true;
            } else if (!selected && type == GlobalData.BLUE_GUESSER) {
                remain_blue++;
            } else if (!selected && type == GlobalData.PINK_GUESSER) {
                remain_pink++;
            }
        }
    }
}
