package com.google.firebase.auth;

/**
 * Stand-in for a signed-in Firebase user; the FirebaseAuth stand-in never has one.
 */
public abstract class FirebaseUser {
}
