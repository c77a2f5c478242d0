package com.melvalor.android.internal.util;

import android.content.Context;

import androidx.annotation.Nullable;

import com.melvalor.android.internal.DependencyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Files stored in the app's private files directory.
 */
public class Persistence {

    private static final String TAG = "Persistence";

    @Nullable
    private static File fileFor(String filename) {
        Context ctx = DependencyManager.getAppContext();
        if (ctx == null) {
            Logger.log(Logger.WARN, TAG, null, "App Context null, unable to access file: ", filename);
            return null;
        }
        return new File(ctx.getFilesDir(), filename);
    }

    /**
     * @return null when the file is missing or does not hold a JSON object
     */
    @Nullable
    public static JSONObject loadJSONFromFile(String filename) {
        File file = fileFor(filename);
        if (file == null) { return null; }
        if (!file.exists()) {
            Logger.log(Logger.DEBUG, TAG, null, "No file to load: ", filename);
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            byte[] bytes = NetworkingUtil.byteArrayFromInputStream(is, (int) file.length());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.log(Logger.WARN, TAG, e, "Unable to load JSON from file: ", filename);
            return null;
        }
    }

    /**
     * Writes UTF-8 to a temporary file, then renames it over the target, so a failed write never
     * leaves a partial file behind.
     */
    public static boolean saveRawJSONToFile(String filename, String json) {
        File file = fileFor(filename);
        if (file == null || json == null) { return false; }
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(temp)) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.getFD().sync();
        } catch (Exception e) {
            Logger.log(Logger.ERROR, TAG, e, "Unable to write file: ", filename);
            temp.delete();
            return false;
        }
        if (!temp.renameTo(file)) {
            Logger.log(Logger.ERROR, TAG, null, "Unable to rename temporary file to: ", filename);
            temp.delete();
            return false;
        }
        return true;
    }

    /**
     * @return true when the file is gone afterwards, including when it never existed
     */
    public static boolean deleteFilename(String filename) {
        File file = fileFor(filename);
        if (file == null) { return false; }
        return file.delete() || !file.exists();
    }
}
