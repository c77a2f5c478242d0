package app.webview;

import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Logging and small checks for the file chooser. */
public final class FileChooserHelper {
    private static final String TAG = "FileChooser";

    private FileChooserHelper() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    /** True when there is at least one result and every result is granted. */
    public static boolean isGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when any result is granted. */
    public static boolean isAnyGranted(int[] grantResults) {
        if (grantResults == null) {
            return false;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns HTML accept entries (each possibly comma-separated) into distinct MIME types, in order.
     * ".ext" entries are looked up by extension and dropped when unknown. Returns null when none
     * remain.
     */
    public static String[] toMimeTypes(String[] acceptTypes) {
        if (acceptTypes == null) {
            return null;
        }
        Set<String> mimeTypes = new LinkedHashSet<>();
        for (String entry : acceptTypes) {
            if (entry == null) {
                continue;
            }
            for (String part : entry.split(",")) {
                String type = part.trim();
                if (type.isEmpty() || "[]".equals(type)) {
                    continue;
                }
                if (type.startsWith(".")) {
                    String extension = type.substring(1).toLowerCase(Locale.ROOT);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType != null) {
                        mimeTypes.add(mimeType);
                    }
                } else if (type.contains("/")) {
                    mimeTypes.add(type.toLowerCase(Locale.ROOT));
                }
            }
        }
        return mimeTypes.isEmpty() ? null : mimeTypes.toArray(new String[0]);
    }

    /** True when any MIME type is an image type. */
    public static boolean isPictureMimeType(String[] mimeTypes) {
        if (mimeTypes == null) {
            return false;
        }
        for (String mimeType : mimeTypes) {
            if (mimeType != null && mimeType.startsWith("image/")) {
                return true;
            }
        }
        return false;
    }
}
