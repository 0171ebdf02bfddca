/*
 * updateState records currentState and then calls every state listener and every status listener,
 * in order, on the calling thread. For OpenVPNService that is often its worker thread, so a
 * listener that touches views has to move the work to the main thread itself.
 */
package com.zalvedor.core;

import android.content.Intent;

import com.zalvedor.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    /**
     * The value starts as "NOPROCESS", matching a service that has not yet run.
     */
    public static String currentState = "NOPROCESS";

    /**
     * Copy-on-write lists let listeners be added or removed from any thread while updateState
     * loops over a snapshot, without ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void onStateChanged(String state, String logmessage, int localizedResId, ConnectionInfo info, Intent intent);

        void onLogMessage(String message);
    }

    public interface StatusListener {
        void onStatusChanged(String status, String detail, int logLevel, ConnectionInfo conn, Intent intent);

        void onMessage(String message);
    }

    public static void init(StateListener listener) {
        // Nothing removes state listeners, and calling init twice with the same listener delivers
        // each state to it twice.
        stateListeners.add(listener);
    }

    public static void addListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public static void removeListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Any unlisted string maps to unknown_state. A null state throws NullPointerException at the
     * string switch.
     */
    public static int getStateResId(String state) {
        switch (state) {
            case "CONNECTED":
                return R.string.state_connected;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "AUTH":
                return R.string.state_auth;
            case "GET_CONFIG":
                return R.string.state_get_config;
            case "WAIT":
                return R.string.state_wait;
            case "EXITING":
                return R.string.state_exiting;
            case "NOPROCESS":
                return R.string.state_noprocess;
            default:
                return R.string.unknown_state;
        }
    }

    /**
     * The state string is passed on unchanged, because listeners may compare it by reference.
     */
    public static void updateState(String state, String message) {
        currentState = state;
        int resId = getStateResId(state);
        for (StateListener listener : stateListeners) {
            // ConnectionInfo and Intent are always null here.
            listener.onStateChanged(state, message, resId, null, null);
        }
        for (StatusListener listener : statusListeners) {
            // Status listeners always get a log level of 0.
            listener.onStatusChanged(state, message, 0, null, null);
        }
    }
}
