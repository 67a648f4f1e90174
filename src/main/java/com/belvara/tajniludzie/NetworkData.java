/*
 * Keeps this device's view of the online game. A connection fills users and usersRole;
 * update_role_arrays then groups them into roleArrays and takes this user's role from them. clear
 * returns every field to its empty state, wordsData included.
 */
package com.belvara.tajniludzie;

import java.util.ArrayList;
import java.util.List;

/**
 * This device's copy of the online game: who plays it in which role, the screen mode and the board.
 */
class NetworkData {
    private String userName;
    private String gameName;
    private boolean master;
    /**
     * Stays -1 until it is set, or until update_role_arrays finds this user in the lists.
     */
    private int role;
    private int mode;
    /** users and usersRole are parallel lists. */
    private List<String> users;
    private List<Integer> usersRole;
    /** A board position, -1 for none. */
    private int cardToConfirm;
    /** The users of each role, indexed by role. */
    List<List<String>> roleArrays;
    WordsData wordsData = new WordsData();

    NetworkData() {
        clear();
    }

    void clear() {
        userName = null;
        gameName = null;
        master = false;
        role = -1;
        mode = -1;
        users = new ArrayList<>();
        usersRole = new ArrayList<>();
        cardToConfirm = -1;
        wordsData.clear();
        // Rebuilding here means roleArrays is never null once the object exists.
        update_role_arrays();
    }

    /**
     * Sorts the users by role, and takes this user's own role from the lists when listed there.
     */
    void update_role_arrays() {
        roleArrays = new ArrayList<>();
        for (int i = GlobalData.PINK_CAPTAIN; i <= GlobalData.BLUE_GUESSER; i++) {
            roleArrays.add(new ArrayList<>());
        }
        // usersRole must be at least as long as users. A role outside 0–3, such as -1, leaves that
        // user out of every list.
        for (int i = 0; i < users.size(); i++) {
            int user_role = usersRole.get(i);
            if (user_role >= GlobalData.PINK_CAPTAIN && user_role <= GlobalData.BLUE_GUESSER) {
                roleArrays.get(user_role).add(users.get(i));
            }
        }
        // With users [ala, bob], roles [0, 3] and userName bob, the lists become [[ala], [], [],
        // [bob]] and role becomes 3; a userName that is not listed leaves role as it was.
        int index = users.indexOf(userName);
        if (index != -1) {
            role = usersRole.get(index);
        }
    }

    String getUserName() {
        return userName;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    String getGameName() {
        return gameName;
    }

    void setGameName(String gameName) {
        this.gameName = gameName;
    }

    boolean isMaster() {
        return master;
    }

    void setMaster(boolean master) {
        this.master = master;
    }

    int getRole() {
        return role;
    }

    void setRole(int role) {
        this.role = role;
    }

    int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    List<String> getUsers() {
        return users;
    }

    void setUsers(List<String> users) {
        // Stores the given list itself, not a copy; roleArrays reflects it only after the next
        // update_role_arrays.
        this.users = users;
    }

    List<Integer> getUsersRole() {
        return usersRole;
    }

    void setUsersRole(List<Integer> usersRole) {
        this.usersRole = usersRole;
    }

    int getCardToConfirm() {
        return cardToConfirm;
    }

    void setCardToConfirm(int cardToConfirm) {
        this.cardToConfirm = cardToConfirm;
    }
}
