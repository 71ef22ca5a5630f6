/*
 * Static logging front end over android.util.Log that joins its arguments and writes them under
 * the tag "evdenor".
 */
package com.evdenor.manager;

import android.util.Log;

/**
 * Messages below level are dropped and return 0. The default is Log.INFO, so verbose and debug
 * are suppressed.
 */
public final class Logger {
    // Log level
    private static int level = Log.INFO;
    private static boolean enabled = true;

    public static int debug(Object... messages) {
        return log(Log.DEBUG, messages);
    }

    public static int error(Object... messages) {
        return log(Log.ERROR, messages);
    }

    public static int info(Object... messages) {
        return log(Log.INFO, messages);
    }

    private static int log(int messageLevel, Object... messages) {
        StringBuilder messageString;

        // Comparison uses Log's numeric levels, VERBOSE 2 up to ERROR 6, so setLevel(Log.WARN)
        // keeps only warn and error; setEnabled(false) silences every level.
        if (!enabled || level > messageLevel) {
            return 0;
        }

        messageString = new StringBuilder();

        for (Object message : messages) {
            // Arguments are concatenated without separators, and each must be non-null since
            // toString is called on it.
            messageString.append(message.toString());
        }

        return Log.println(messageLevel, "evdenor", messageString.toString());
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static int verbose(Object... messages) {
        return log(Log.VERBOSE, messages);
    }

    public static int warn(Object... messages) {
        return log(Log.WARN, messages);
    }
}
