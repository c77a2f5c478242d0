/*
 * Static logging helpers that pass an error or warning to android.util.Log under the caller's tag,
 * with or without a throwable, and turn a throwable into a stack trace string; the verbose, info
 * and debug methods take the same arguments and do nothing with them.
 */
package app.engine;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Only errors and warnings reach logcat. Verbose, info and debug messages are discarded.
 */
public class Logger {

    public static void logVerbose(String tag, String message) {
        // no-op
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Delegates to Log.getStackTraceString, which accepts the null the annotation allows.
     */
    public static String getStackTraceString(@Nullable Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static void logInfo(String tag, String message) {
        // no-op
    }

    public static void logDebug(String tag, String message) {
        // no-op
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
