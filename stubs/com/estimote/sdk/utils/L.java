/* Stand-in for the Estimote SDK logger: keeps the debug-logging switch. */
package com.estimote.sdk.utils;

public final class L {

    private static volatile boolean debugLogging;

    private L() {
    }

    public static void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }
}
