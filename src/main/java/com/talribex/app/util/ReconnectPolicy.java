/*
 * Both settings are compile-time constants behind static getters: a 30-second attempt timeout and
 * a retry prompt that is always on.
 */
package com.talribex.app.util;

/** The settings of the connection watchdog. */
public class ReconnectPolicy {

    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final boolean RETRY_PROMPT_ENABLED = true;

    /** How long an attempt may take before it counts as failed. */
    public static int getConnectTimeoutSeconds() {
        return CONNECT_TIMEOUT_SECONDS;
    }

    /** Whether a failed attempt offers another server. */
    public static boolean isRetryPromptEnabled() {
        return RETRY_PROMPT_ENABLED;
    }
}
