package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database error; the stand-in database raises none.
 */
public class DatabaseError {
}
