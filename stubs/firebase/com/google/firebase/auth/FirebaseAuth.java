package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, a sign-in service that is not served: no user is ever
 * signed in.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Always gives null here, whereas Firebase Authentication gives the signed-in user when there
     * is one.
     */
    public FirebaseUser getCurrentUser() {
        return null;
    }
}
