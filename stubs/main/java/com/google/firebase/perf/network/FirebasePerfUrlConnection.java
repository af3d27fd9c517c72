package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (the served firebase-perf
 * needs newer AndroidX than this build links). Nothing is measured: the connection is handed back.
 */
public final class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
