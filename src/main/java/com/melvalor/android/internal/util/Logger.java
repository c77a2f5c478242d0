package com.melvalor.android.internal.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.Nullable;

import com.melvalor.android.internal.DependencyManager;

/**
 * Levels: 1000 error, 2000 warning, 3000 info, 4000 debug. A message is written when its level is
 * at or below the current threshold; Integer.MAX_VALUE is always written.
 */
public class Logger {

    public static final int ERROR = 1000;
    public static final int WARN = 2000;
    public static final int INFO = 3000;
    public static final int DEBUG = 4000;
    public static final int ALWAYS = Integer.MAX_VALUE;

    private static volatile int threshold = INFO;

    public static void log(int level, String tag, @Nullable Throwable throwable, String... parts) {
        if (level != ALWAYS && level > threshold) { return; }

        StringBuilder message = new StringBuilder();
        if (parts != null) {
            for (String part : parts) { message.append(part); }
        }
        String fullTag = "Melvalor:" + tag;
        String text = message.toString();

        // Always-level messages are written as errors so that no log filter hides them.
        if (level <= ERROR || level == ALWAYS) {
            Log.e(fullTag, text, throwable);
        } else if (level <= WARN) {
            Log.w(fullTag, text, throwable);
        } else if (level <= INFO) {
            Log.i(fullTag, text, throwable);
        } else {
            Log.d(fullTag, text, throwable);
        }
    }

    /**
     * Sets the threshold to the default, info (3000).
     *
     * @param verboseIfDebuggable when true and the host app is debuggable (manifest flag), the
     *                            threshold is debug (4000) instead
     */
    public static void setLogThresholdToDefault(boolean verboseIfDebuggable) {
        threshold = verboseIfDebuggable && isAppDebuggable() ? DEBUG : INFO;
    }

    private static boolean isAppDebuggable() {
        Application app = DependencyManager.getApplication();
        ApplicationInfo info = app == null ? null : app.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
