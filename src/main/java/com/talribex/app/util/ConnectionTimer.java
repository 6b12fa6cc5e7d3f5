/*
 * Each construction overwrites the one static start time shared by all instances.
 */
package com.talribex.app.util;

/** Made when a connection attempt starts; it records that moment. */
public class ConnectionTimer {

    private static long attemptStartedAt;

    public ConnectionTimer() {
        attemptStartedAt = System.currentTimeMillis();
    }
}
