/*
 * Keeps process-wide running totals in static fields, fed by VpnStatus byte-count callbacks
 * through one listener instance, and broadcasts them on each update. register must run before any
 * update arrives, since updateByteCount and format use the stored context. getTotals formats the
 * same totals for screens that read them directly.
 */
package com.talribex.app.util;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Adds up the byte counts that VpnStatus reports and sends them, as display text, in the
 * "traffic_action" broadcast: this session's and all sessions' download and upload.
 */
public class TrafficTotals implements VpnStatus.ByteCountListener {

    private static Context context;
    /**
     * Summed from each callback's diffs, so they cover every session since the process started.
     * The callback's in and out are only the current session's counts.
     */
    private static long totalIn, totalOut;

    /** Listens to VpnStatus once; later calls only take the newer context. */
    public static void register(Context appContext) {
        // A null context marks "not yet registered", so a second call adds no second listener that
        // would double the totals.
        if (context == null)
            VpnStatus.addByteCountListener(new TrafficTotals());
        // Keeps the application context, so no activity is held past its life.
        context = appContext.getApplicationContext();
    }

    /** [total in, total out], as display text. */
    public static List<String> getTotals() {
        return Arrays.asList(format(totalIn), format(totalOut));
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        totalIn += diffIn;
        totalOut += diffOut;
        Intent intent = new Intent("traffic_action");
        intent.putExtra("download_session", format(in));
        intent.putExtra("upload_session", format(out));
        intent.putExtra("download_all", format(totalIn));
        intent.putExtra("upload_all", format(totalOut));
        context.sendBroadcast(intent);
    }

    private static String format(long bytes) {
        // Turns a byte count into display text with size units for the context's locale.
        return Formatter.formatFileSize(context, bytes);
    }
}
