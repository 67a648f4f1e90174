package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database, which is not served. One in-memory tree per process
 * stands for the server; each getInstance() call is one device's connection, with its own listeners
 * and onDisconnect operations. Events reach listeners posted to the main thread, never inline, and
 * only when the value at the listener's path changed. goOffline() runs the connection's onDisconnect
 * operations and stops its events; goOnline() resumes them.
 */
public class FirebaseDatabase {
    /** Nested TreeMaps, so children come in key order; a write replaces the maps on its path. */
    private static Object root;
    private static final List<FirebaseDatabase> connections = new ArrayList<>();
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    /** Each listener's path, and the last value sent to it. */
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Map<ValueEventListener, Object> sent = new HashMap<>();
    final List<String> onDisconnect = new ArrayList<>();
    private boolean online = true;

    /**
     * Makes a new connection on every call, whereas Firebase returns one shared instance for the
     * default app.
     */
    public static FirebaseDatabase getInstance() {
        FirebaseDatabase database = new FirebaseDatabase();
        synchronized (FirebaseDatabase.class) {
            connections.add(database);
        }
        return database;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public void goOnline() {
        synchronized (FirebaseDatabase.class) {
            online = true;
            notifyListeners();
        }
    }

    /**
     * While offline, this connection's writes still reach the shared tree and other connections at
     * once, and its own listeners get nothing. Firebase instead queues such writes until it
     * reconnects and raises local events for them in the meantime.
     */
    public void goOffline() {
        synchronized (FirebaseDatabase.class) {
            for (String path : onDisconnect) {
                write(path, Collections.singletonMap("", null));
            }
            onDisconnect.clear();
            online = false;
        }
    }

    static Object child(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    /**
     * Writes each value at its path relative to path, as one change. A null value removes the node,
     * and parents left empty go with it.
     */
    static synchronized void write(String path, Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Uses the client's clock, whereas Firebase fills in the server's time.
            Object value = entry.getValue() == ServerValue.TIMESTAMP ? System.currentTimeMillis() : entry.getValue();
            root = put(root, (path + "/" + entry.getKey()).split("/"), 0, value);
        }
        notifyListeners();
    }

    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        if (keys[i].isEmpty()) {
            return put(node, keys, i + 1, value);
        }
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    private static void notifyListeners() {
        for (FirebaseDatabase database : connections) {
            for (Map.Entry<ValueEventListener, String> entry : database.listeners.entrySet()) {
                Object value = child(root, entry.getValue());
                if (database.online && !Objects.equals(value, database.sent.get(entry.getKey()))) {
                    database.sent.put(entry.getKey(), value);
                    database.post(entry.getKey(), entry.getValue(), value, true);
                }
            }
        }
    }

    private void post(ValueEventListener listener, String path, Object value, boolean persistent) {
        DataSnapshot snapshot = new DataSnapshot(path, value);
        mainThread.post(() -> {
            if (!persistent || (online && listeners.containsKey(listener))) {
                listener.onDataChange(snapshot);
            }
        });
    }

    void addListener(String path, ValueEventListener listener, boolean persistent) {
        synchronized (FirebaseDatabase.class) {
            Object value = child(root, path);
            if (persistent) {
                listeners.put(listener, path);
                sent.put(listener, value);
            }
            post(listener, path, value, persistent);
        }
    }

    void removeListener(ValueEventListener listener) {
        synchronized (FirebaseDatabase.class) {
            listeners.remove(listener);
            sent.remove(listener);
        }
    }
}
