package app.webview;

import android.util.Log;

/** Logs for the WebView code under the tag "WebView". */
public final class Logger {
    private static final String TAG = "WebView";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
