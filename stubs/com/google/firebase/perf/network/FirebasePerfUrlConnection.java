// Stand-in for Firebase Performance Monitoring: instrument returns the connection unchanged; nothing is measured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
