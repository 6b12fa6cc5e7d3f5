/*
 * Stand-in for the OpenVPN engine's status (the engine is a device-level host, not rebuilt here):
 * the last state reported, and the listeners of the tunnel's byte counts.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    /**
     * Only three levels; the engine's status also has connecting, auth-failed and no-network
     * levels, among others.
     */
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED
    }

    public interface ByteCountListener {
        /** in and out are this session's counts; diffIn and diffOut what came since the last call. */
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static String lastState = "NOPROCESS", lastMessage = "";
    private static int lastResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn, lastOut;
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /** resId, when not 0, names the state's text; otherwise the state itself is shown. */
    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        // No state listeners are told of the change, as the engine's status would.
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            lastIn = 0;
            lastOut = 0;
        }
    }

    public static synchronized String getLastCleanLogMessage(Context context) {
        String text = lastResId != 0 ? context.getString(lastResId) : lastState;
        return lastMessage.isEmpty() ? text : text + ": " + lastMessage;
    }

    public static void logError(int resId) {
        // Goes only to the Android log; the engine's status keeps the entry in its own log.
        Log.e("VpnStatus", "error, resource " + resId);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    /** Where a tunnel reports the bytes it has moved this session. */
    public static void updateByteCount(long in, long out) {
        long diffIn, diffOut;
        synchronized (VpnStatus.class) {
            diffIn = in - lastIn;
            diffOut = out - lastOut;
            lastIn = in;
            lastOut = out;
        }
        for (ByteCountListener listener : byteCountListeners)
            listener.updateByteCount(in, out, diffIn, diffOut);
    }
}
