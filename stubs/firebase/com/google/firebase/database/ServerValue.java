package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the values that the server fills in; the FirebaseDatabase stand-in stores TIMESTAMP
 * as the current time.
 */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
